/*
 * Asks the host to remove the fragment's line, passing its index and recorded pair.
 */
package com.belratro.inbound.fragments

class DeleteFragmentAction(private val fragment: InboundLineFragment) : Function0<Unit> {
    override fun invoke() {
        fragment.handlesInboundLineEvents.deleteFragment(fragment.index, fragment.initialScannedPair)
    }
}
