package com.example.paymentspeaker.app

import kotlin.Pair

class PaymentAppNameComparator<T> : Comparator<T> {

    override fun compare(first: T, second: T): Int {
        // Sorts by each pair's first element, case-insensitively; it must be a String.
        val lowerCase = ((first as Pair<*, *>).first as String).lowercase()
        val lowerCase2 = ((second as Pair<*, *>).first as String).lowercase()
        return compareValues(lowerCase, lowerCase2)
    }
}
