package com.example.paymentspeaker.app

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.example.paymentspeaker.Announcement
import kotlin.jvm.internal.Ref

/**
 * i is a shared Ref.IntRef, so changes the handler makes to it persist across clicks.
 */
class AnnouncementPrevNextListener(
    val i: Ref.IntRef,
    val list: List<Announcement>,
    val title: TextView,
    val body: TextView,
    val img: ImageView,
    val pics: Map<String, Bitmap?>,
    val link: LinearLayout,
    val count: TextView,
    val foot: LinearLayout,
    val prev: TextView,
    val next: TextView,
    val activity: MainActivity,
    val preview: Boolean
) : View.OnClickListener {

    override fun onClick(view: View) {
        // Forwards every captured value unchanged, plus the clicked view, to
        // MainActivity.handlePrevNextClick.
        MainActivity.handlePrevNextClick(i, list, title, body, img, pics, link, count, foot, prev, next, activity, preview, view)
    }
}
