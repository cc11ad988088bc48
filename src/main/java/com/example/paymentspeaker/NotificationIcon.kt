package com.example.paymentspeaker

import android.app.Notification
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Icon
import java.io.File
import java.io.FileOutputStream

/**
 * The icon shown in the status bar / shade / on lock screen.
 *
 * An Android status bar can ONLY draw simple symbolic icons — the system
 * tints every pixel in them white and throws away colour and gradients, so a
 * full-colour photo is not possible by design. This is why the status-bar
 * icon is white-ish even when the in-app avatar is full colour.
 */
object NotificationIcon {

    private const val FILE = "notification_icon.png"

    /** Side, in pixels, of a normalised icon. */
    const val SIZE = 96

    private var cached: Bitmap? = null
    private var loaded = false

    private fun file(ctx: Context) =
        File(ctx.applicationContext.filesDir, FILE)

    /** The custom icon, or null if none was chosen. */
    @Synchronized
    fun custom(ctx: Context): Bitmap? {
        // `loaded` separates "not read yet" from "read, no file", so a missing file is checked
        // only once.
        if (!loaded) {
            loaded = true
            val f = file(ctx)
            // An unreadable file decodes to null and is treated as no custom icon.
            cached = if (f.exists()) BitmapFactory.decodeFile(f.path) else null
        }
        return cached
    }

    /** Store [bitmap] as the custom icon, or remove the custom icon when null. */
    @Synchronized
    fun set(ctx: Context, bitmap: Bitmap?) {
        val f = file(ctx)
        if (bitmap == null) f.delete()
        else FileOutputStream(f).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The cache takes the given bitmap directly instead of re-reading the file.
        cached = bitmap
        loaded = true
    }

    // ── The photos that were saved before, most recent first (up to 3). ────

    private const val SAVED_MAX = 3

    private fun savedFile(ctx: Context, i: Int) =
        File(ctx.applicationContext.filesDir, "notification_icon_saved_$i.png")

    private var savedCache: List<Bitmap>? = null

    @Synchronized
    fun saved(ctx: Context): List<Bitmap> {
        savedCache?.let { return it }
        val out = mutableListOf<Bitmap>()
        for (i in 0 until SAVED_MAX) {
            val f = savedFile(ctx, i)
            val b = if (f.exists()) BitmapFactory.decodeFile(f.path) else null
            if (b != null) out.add(b)
        }
        return out.also { savedCache = it }
    }

    /** Put a freshly-built notification image at the front of the saved row. */
    @Synchronized
    fun remember(ctx: Context, bitmap: Bitmap) {
        // Duplicates are matched by pixel content. With saved [A, B, C], remembering B gives [B,
        // A, C], and remembering D gives [D, A, B], so C is dropped.
        val all = (listOf(bitmap) + saved(ctx).filterNot { it.sameAs(bitmap) })
            .take(SAVED_MAX)
        all.forEachIndexed { i, b ->
            FileOutputStream(savedFile(ctx, i))
                .use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // Slots past the new list are deleted so stale files are not reloaded by saved().
        for (i in all.size until SAVED_MAX) savedFile(ctx, i).delete()
        savedCache = all
    }

    // ── The icons baked into the app (name persisted; null = unset). ───────

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences("payment_speaker_icon", Context.MODE_PRIVATE)

    fun builtIn(ctx: Context): String? = prefs(ctx).getString("name", null)

    fun setBuiltIn(ctx: Context, name: String?) {
        prefs(ctx).edit().putString("name", name).apply()
        // Choosing a built-in means "I don't want my own picture".
        if (name != null) set(ctx, null)
    }

    /** Resolve the selected built-in to a drawable resource, or 0. */
    fun builtInRes(ctx: Context): Int {
        val name = builtIn(ctx) ?: return 0
        // A name with no matching drawable resolves to 0, which falls through to the configured or
        // default icon.
        return ctx.resources.getIdentifier(name, "drawable", ctx.packageName)
    }

    /** Apply the icon to a notification builder for a status-bar rendition:
     *  custom photo > built-in > integrator override > library default. */
    fun apply(ctx: Context, b: Notification.Builder, fallbackRes: Int) {
        val custom = custom(ctx)
        val builtIn = builtInRes(ctx)
        @Suppress("DEPRECATION")
        when {
            // The bitmap is tinted by the system, so only its shape shows in the status bar.
            custom != null -> b.setSmallIcon(Icon.createWithBitmap(custom))
            builtIn != 0 -> b.setSmallIcon(builtIn)
            // A configured icon of 0 means "none": use the library default.
            else -> b.setSmallIcon(
                PaymentSpeaker.config.notificationIconRes.takeIf { it != 0 } ?: fallbackRes
            )
        }
    }
}
