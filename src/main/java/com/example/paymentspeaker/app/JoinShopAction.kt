/*
 * Click handler that hands the chosen server to the activity's associate-join flow.
 */
package com.example.paymentspeaker.app

internal class JoinShopAction(
    private val activity: MainActivity,
    private val server: String,
) : () -> Unit {
    override fun invoke() {
        activity.joinAsAssociate(server)
    }
}
