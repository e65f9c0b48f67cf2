/*
 * Holds an inbound line with a scanned quantity and an optional, changeable stock mutation that
 * starts as null.
 */
package com.belratro.inbound.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

@Parcelize
@Serializable
data class ScannedPair(
    val inboundLine: InboundLine,
    val scannedQuantity: Double,
    var stockMutation: String? = null,
) : Parcelable
