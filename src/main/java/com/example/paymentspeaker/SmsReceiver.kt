/*
 * Handles incoming SMS broadcasts only when the stored role is owner or standalone, joins the
 * message parts into one body, and sends it either to blocked-sender recording or to the text
 * pipeline, depending on the sender allowlist check.
 */
package com.example.paymentspeaker

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony

class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        val role = Store.role(context)
        if (role != Role.OWNER && role != Role.STANDALONE) return  // only the owner or a standalone device handles SMS
        val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent)
        if (messages.isNullOrEmpty()) return
        val sender = messages[0].originatingAddress.orEmpty()
        // A long SMS arrives as several parts; they are joined in order with no separator.
        val body = messages.joinToString("") { it.messageBody.orEmpty() }
        val sentAt = messages[0].timestampMillis
        // Keeps the broadcast alive until a pipeline callback calls finish; each branch below must
        // finish it exactly once.
        val pending = goAsync()
        if (!Pipeline.senderAllowed(context, sender)) {
            // Record the sender that isn't allowed.
            Pipeline.noteBlockedSender(context, sender, body) { pending.finish() }
            return
        }
        Pipeline.handleText(context, "sms", sender, body, sentAt) { pending.finish() }
    }
}
