package com.example.paymentspeaker.app

import com.example.paymentspeaker.DeviceInfo

/**
 * Orders devices by the base comparator, and compares names without regard to case only when base
 * finds a tie.
 */
class ThenByNameComparator(private val base: Comparator<DeviceInfo>) : Comparator<DeviceInfo> {

    override fun compare(first: DeviceInfo, second: DeviceInfo): Int {
        val result = base.compare(first, second)
        if (result != 0) {
            return result
        }
        // For example, when base returns 0, the names "b" and "A" are compared as "b" and "a", so
        // A comes first.
        return compareValues(first.name.lowercase(), second.name.lowercase())
    }
}
