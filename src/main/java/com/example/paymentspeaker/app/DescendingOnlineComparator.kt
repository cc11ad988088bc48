package com.example.paymentspeaker.app

import com.example.paymentspeaker.DeviceInfo

/**
 * Sorts devices by online from high to low, because the arguments to compareValues are swapped.
 */
class DescendingOnlineComparator : Comparator<DeviceInfo> {

    override fun compare(first: DeviceInfo, second: DeviceInfo): Int {
        return compareValues(second.online, first.online)
    }
}
