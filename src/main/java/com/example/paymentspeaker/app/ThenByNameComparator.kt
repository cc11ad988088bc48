package com.example.paymentspeaker.app

import com.example.paymentspeaker.DeviceInfo

class ThenByNameComparator<T>(private val base: Comparator<T>) : Comparator<T> {

    override fun compare(first: T, second: T): Int {
        val result = base.compare(first, second)
        if (result != 0) {
            return result
        }
        // Ties fall back to case-insensitive name order, e.g. "alpha" before "Beta".
        val lowerCase = (first as DeviceInfo).name.lowercase()
        val lowerCase2 = (second as DeviceInfo).name.lowercase()
        return compareValues(lowerCase, lowerCase2)
    }
}
