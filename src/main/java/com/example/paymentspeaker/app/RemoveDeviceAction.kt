/*
 * Asks PaymentSpeaker to remove one device and stores the error, or null, in the activity's
 * message. It shows a toast only on success and refreshes the devices either way.
 */
package com.example.paymentspeaker.app

import com.example.paymentspeaker.DeviceInfo
import com.example.paymentspeaker.PaymentSpeaker

internal class RemoveDeviceAction(
    private val activity: MainActivity,
    private val device: DeviceInfo
) : () -> Unit {

    override fun invoke() {
        PaymentSpeaker.removeDevice(activity, device.id) { _, error ->
            activity.message = error
            if (error == null) {
                activity.toast(device.name + " removed")
            }
            activity.refreshDevices()
        }
    }
}
