package com.example.paymentspeaker.app

import com.example.paymentspeaker.DeviceInfo

class DescendingOnlineComparator<T> : Comparator<T> {

    override fun compare(first: T, second: T): Int {
        // Arguments are swapped, so online (true) devices sort before offline ones.
        return compareValues((second as DeviceInfo).online, (first as DeviceInfo).online)
    }
}
