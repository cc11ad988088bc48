package com.example.paymentspeaker.app

class PaymentAppNameComparator : Comparator<Pair<String, String>> {

    override fun compare(first: Pair<String, String>, second: Pair<String, String>): Int {
        // Sorts by each pair's first element, case-insensitively.
        return compareValues(first.first.lowercase(), second.first.lowercase())
    }
}
