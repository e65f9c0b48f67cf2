/*
 * Declares an empty class with no members or behavior.
 */
package com.belratro.inbound.models

class ScannedPairExternalSyntheticBackport0 {
}
