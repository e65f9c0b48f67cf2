/*
 * Lists five progress stages; their declared order sets each constant's ordinal.
 */
package com.belratro.inbound.utils

enum class InboundLineFragmentProgress {
    PRODUCT,
    LOADING,
    QUANTITY,
    LOADCARRIER,
    COMPLETE
}
