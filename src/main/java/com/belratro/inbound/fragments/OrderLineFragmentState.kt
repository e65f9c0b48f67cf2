/*
 * Holds the six text values of an order line form as one value object, where equality compares
 * every field, so two states with the same text count as equal.
 */
package com.belratro.inbound.fragments

class OrderLineFragmentState(
    val product: String,
    val quantity: String,
    val loadCarrier: String,
    val batchCode: String,
    val serialNumber: String,
    val expirationDate: String,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as OrderLineFragmentState

        return product == other.product &&
            loadCarrier == other.loadCarrier &&
            batchCode == other.batchCode &&
            serialNumber == other.serialNumber &&
            expirationDate == other.expirationDate &&
            quantity == other.quantity
    }

    override fun hashCode(): Int {
        // Adding the six field hashes keeps equal states on equal hash codes, because equals
        // compares exactly these six fields.
        return product.hashCode() + loadCarrier.hashCode() + batchCode.hashCode() +
            serialNumber.hashCode() + expirationDate.hashCode() + quantity.hashCode()
    }
}
