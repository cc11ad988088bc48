package com.example.paymentspeaker.app

import android.graphics.Bitmap
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.example.paymentspeaker.Announcement
import kotlin.jvm.internal.Ref
import kotlin.math.abs

/**
 * Swipes through [list]: a fling to the left shows the next announcement, a fling to the right the previous one.
 */
class AnnouncementSwipeListener(
    private val i: Ref.IntRef, private val list: List<Announcement>,
    private val title: TextView, private val body: TextView, private val img: ImageView,
    private val pics: Map<String, Bitmap?>, private val link: LinearLayout,
    private val count: TextView, private val foot: LinearLayout, private val prev: TextView,
    private val next: TextView, private val activity: MainActivity, private val preview: Boolean,
) : GestureDetector.SimpleOnGestureListener() {
    /**
     * The down event must be claimed, or GestureDetector drops the rest of the gesture and onFling
     * never fires.
     */
    override fun onDown(e: MotionEvent) = true
    override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
        if (abs(vx) < abs(vy)) return false  // ignore mostly vertical flings
        when {
            // The index stays within 0 to size-1; a fling past either end is left unconsumed.
            vx < 0f && i.element < list.size - 1 -> i.element += 1  // fling left -> next
            vx > 0f && i.element > 0 -> i.element -= 1              // fling right -> previous
            else -> return false
        }
        // i is a shared IntRef, so the caller sees the new position too.
        MainActivity.showAnnouncementAt(list, i, title, body, img, pics, link, count, foot, prev, next, activity, preview)
        return true
    }
}
