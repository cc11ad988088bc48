/*
 * Checks PaymentSpeaker's settings-level behaviour under Robolectric: switching roles and which
 * service gets started, the sender and payment-app lists, speech presets and the voice lookup, the
 * notification icon, and the permission and system-settings shortcuts. Each test changes state
 * through PaymentSpeaker and Store and then inspects Robolectric shadows (started services and
 * activities, TextToSpeech, PowerManager, Settings.Secure) for the side effects. setUp stops the
 * speaker, so the speech tests begin without an engine left from an earlier test.
 */
package com.example.paymentspeaker

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.PowerManager
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import com.example.paymentspeaker.TestSupport.allow
import com.example.paymentspeaker.TestSupport.app
import com.example.paymentspeaker.TestSupport.spoken
import com.example.paymentspeaker.TestSupport.waitUntil
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowTextToSpeech

/** Role switches, settings, speech, the notification icon, permissions and shortcuts. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsJobsTest {
    /**
     * A getter, so every use looks up the shadow of the current application.
     */
    private val shadowApp get() = shadowOf(app)

    @Before
    fun setUp() = Speaker.shutdown()

    /**
     * Drains the queue of started services and returns the class name of the last one, or null if
     * none was started. Because the queue is drained, the next call sees only services started
     * after this one.
     */
    private fun startedService() = generateSequence { shadowApp.nextStartedService }.lastOrNull()?.component?.className

    @Test
    fun roleSwitches() {
        // An unset role can't be made active; standalone needs no setup.
        PaymentSpeaker.activate(app, Role.OWNER)
        assertEquals(Role.NONE, PaymentSpeaker.role(app))
        PaymentSpeaker.useStandaloneMode(app)
        assertEquals(Role.STANDALONE, PaymentSpeaker.role(app))
        assertEquals(SpeakerService::class.java.name, startedService())

        // Saving a listener session turns listening on, while standalone stays the active role.
        Store.saveSession(app, Role.LISTENER, "https://127.0.0.1:1", "lt", "d1", "Other shop")
        assertTrue(PaymentSpeaker.isListening(app))
        // Turning the listener off and then on again leaves the active role unchanged.
        PaymentSpeaker.turnOff(app, Role.LISTENER)
        assertFalse(PaymentSpeaker.isListening(app))
        PaymentSpeaker.turnOn(app, Role.LISTENER)
        assertEquals(Role.STANDALONE to true, PaymentSpeaker.role(app) to PaymentSpeaker.isOn(app, Role.LISTENER))
        // Turning off the active role falls back to listening.
        PaymentSpeaker.turnOff(app, Role.STANDALONE)
        assertEquals(Role.LISTENER, PaymentSpeaker.role(app))
        // Owner set up on a listening phone becomes active and keeps listening.
        Store.saveSession(app, Role.OWNER, "https://127.0.0.1:1", "ot", null, "My shop")
        assertEquals(Role.OWNER to true, PaymentSpeaker.role(app) to PaymentSpeaker.isListening(app))
        shadowApp.clearStartedServices()
        // Reconnecting starts SpeakerService again while a role is active.
        PaymentSpeaker.reconnect(app)
        assertEquals(SpeakerService::class.java.name, startedService())

        // Forgetting the active owner leaves the listener, with the service started again; signing out forgets it too.
        shadowApp.clearStartedServices()
        PaymentSpeaker.forget(app, Role.OWNER)
        assertEquals(Role.LISTENER, PaymentSpeaker.role(app))
        assertEquals(SpeakerService::class.java.name, startedService())
        assertFalse(PaymentSpeaker.isSetUp(app, Role.OWNER))
        // Signing out clears the active role and forgets the listener setup as well.
        PaymentSpeaker.signOut(app)
        assertEquals(Role.NONE, PaymentSpeaker.role(app))
        assertFalse(PaymentSpeaker.isSetUp(app, Role.LISTENER))

        PaymentSpeaker.useStandaloneMode(app)
        PaymentSpeaker.deactivate(app)
        assertEquals(Role.NONE, PaymentSpeaker.role(app))
        shadowApp.clearStartedServices()
        PaymentSpeaker.reconnect(app)
        // After deactivate, reconnect starts no service.
        assertNull(startedService())
    }

    @Test
    fun sendersAppsAndSpeakingSettings() {
        // Both forms of the number give the same key, so the third add below counts as the same
        // sender.
        PaymentSpeaker.addSender(app, "Bank", "+977 9812345678")
        // With an empty name, the address "ESEWA" is used as the name too.
        PaymentSpeaker.addSender(app, "", "ESEWA")
        // The same number in another form replaces the entry, at the end of the list.
        PaymentSpeaker.addSender(app, "My bank", "9812345678")
        assertEquals(listOf(SmsSender("ESEWA", "ESEWA"), SmsSender("My bank", "9812345678")), PaymentSpeaker.senders(app))
        // An entry is updated by its current address, here replacing both its name and its
        // address.
        PaymentSpeaker.updateSender(app, "ESEWA", "Wallet", "KHALTI")
        // The addresses are joined with ", " in list order.
        assertEquals("KHALTI, 9812345678", PaymentSpeaker.allowedSenders(app))
        // A sender can be removed through another form of its number.
        PaymentSpeaker.removeSender(app, "+9779812345678")
        assertEquals(listOf("Wallet"), PaymentSpeaker.senders(app).map { it.name })
        // Commas, semicolons and newlines all split the list, and empty pieces are dropped, so
        // four separators give three entries.
        PaymentSpeaker.setAllowedSenders(app, "a, b;\nc,")
        assertEquals("a, b, c", PaymentSpeaker.allowedSenders(app))

        // The package is trimmed, and a blank name falls back to the package.
        PaymentSpeaker.addPaymentApp(app, " ", " com.wallet ")
        PaymentSpeaker.addPaymentApp(app, "Bank app", "com.bank")
        PaymentSpeaker.removePaymentApp(app, "com.bank")
        assertEquals(listOf(PaymentApp("com.wallet", "com.wallet")), PaymentSpeaker.paymentApps(app))

        PaymentSpeaker.setSpeakerOn(app, false)
        PaymentSpeaker.setSpeakWhat(app, "both")
        PaymentSpeaker.setSpeakOnThisPhone(app, false)
        assertEquals(Triple(false, "both", false), Triple(PaymentSpeaker.isSpeakerOn(app), PaymentSpeaker.speakWhat(app), PaymentSpeaker.speakOnThisPhone(app)))
    }

    @Test
    fun speechSettingsAndVoiceCheck() {
        PaymentSpeaker.setSpeechPreset(app, SpeechPreset.NEPALI)
        assertEquals(SpeechPreset.NEPALI, PaymentSpeaker.speechPreset(app))
        PaymentSpeaker.setCustomSpeech(app, "Got {amount} rupees", "zh-TW")
        // A custom sentence is filed under the preset of its language, so "zh-TW" gives CHINESE.
        assertEquals(SpeechPreset.CHINESE, PaymentSpeaker.speechPreset(app))
        PaymentSpeaker.setPaisaSound(app, "pyesa")
        assertEquals("收到12卢比50派萨", PaymentSpeaker.sampleSentence(SpeechPreset.CHINESE, "12.50"))

        PaymentSpeaker.setCustomSpeech(app, "Got {amount} rupees", "en-US")
        // With paisa in the amount, the custom sentence is not used and a built English sentence
        // is spoken with the paisa sound "pyesa".
        PaymentSpeaker.testAnnounce(app, "3.25")
        waitUntil { spoken().isNotEmpty() }
        assertEquals(listOf("3 rupees 25 pyesa received"), spoken())
        // A whole amount uses the custom template, with {amount} replaced by 42.
        PaymentSpeaker.testAnnounce(app, "42")
        waitUntil { spoken().size == 2 }
        assertEquals("Got 42 rupees", spoken()[1])

        // Nepali falls back to an installed Hindi voice; a language with no voice gives null.
        ShadowTextToSpeech.addVoice(Voice("hi", Locale("hi"), 300, 300, false, emptySet()))
        assertEquals("hi", checkVoice("ne-NP"))
        assertNull(checkVoice("zh-CN"))
    }

    /**
     * The "unset" value tells apart a callback that has not come yet from one that came with null.
     * Robolectric's engine never finishes starting by itself, so a SUCCESS init is sent to the
     * newest engine.
     */
    private fun checkVoice(tag: String): String? {
        var result: String? = "unset"
        PaymentSpeaker.checkVoice(app, tag) { result = it }
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        waitUntil { result != "unset" }
        return result
    }

    @Test
    fun notificationIcon() {
        // A fully opaque bitmap is refused: a non-null result comes back and no icon is saved.
        val opaque = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        assertNotNull(PaymentSpeaker.setNotificationIcon(app, opaque))
        assertNull(PaymentSpeaker.notificationIcon(app))

        // A white square on a transparent background is accepted, gives a null result and adds one
        // saved icon.
        val shape = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)
        for (y in 20 until 76) for (x in 20 until 76) shape.setPixel(x, y, Color.WHITE)
        assertNull(PaymentSpeaker.setNotificationIcon(app, shape))
        assertNotNull(PaymentSpeaker.notificationIcon(app))
        assertEquals(1, PaymentSpeaker.savedNotificationIcons(app).size)

        // Choosing a named icon clears the custom bitmap.
        PaymentSpeaker.setNotificationIconName(app, "ic_shop")
        assertEquals("ic_shop", PaymentSpeaker.notificationIconName(app))
        assertNull(PaymentSpeaker.notificationIcon(app))
        // Picking saved icon 0 restores the bitmap and clears the named icon.
        PaymentSpeaker.useSavedNotificationIcon(app, 0)
        assertNotNull(PaymentSpeaker.notificationIcon(app))
        assertNull(PaymentSpeaker.notificationIconName(app))
    }

    @Test
    fun permissionsAndShortcuts() {
        assertFalse(PaymentSpeaker.hasSmsPermission(app))
        shadowApp.grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(PaymentSpeaker.hasSmsPermission(app) && PaymentSpeaker.hasNotificationPermission(app))

        assertFalse(PaymentSpeaker.hasNotificationAccess(app))
        // Without access, the shortcut opens the system page where the notification listener can
        // be enabled.
        PaymentSpeaker.openNotificationAccessSettings(app)
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS, shadowApp.nextStartedActivity.action)
        // The setting lists enabled listeners as component names joined by ":", and access is
        // found once this app's service appears among them.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            "other/.X:${app.packageName}/${PaymentNotificationService::class.java.name}")
        assertTrue(PaymentSpeaker.hasNotificationAccess(app))

        val pm = app.getSystemService(Context.POWER_SERVICE) as PowerManager
        assertFalse(PaymentSpeaker.isIgnoringBatteryOptimizations(app))
        // The shadow's answer for this package is what the check reads.
        shadowOf(pm).setIgnoringBatteryOptimizations(app.packageName, true)
        assertTrue(PaymentSpeaker.isIgnoringBatteryOptimizations(app))
        PaymentSpeaker.requestIgnoreBatteryOptimizations(app)
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowApp.nextStartedActivity.action)
    }
}
