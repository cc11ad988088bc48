package com.example.paymentspeaker.app

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * countRef is a shared Ref.IntRef, so changes the handler makes to it persist across clicks.
 */
class RowClickListener(
    val countRef: Ref.IntRef,
    val items: List<*>,
    val firstTextView: TextView,
    val secondTextView: TextView,
    val imageView: ImageView,
    val itemMap: Map<*, *>,
    val firstLayout: LinearLayout,
    val thirdTextView: TextView,
    val secondLayout: LinearLayout,
    val fourthTextView: TextView,
    val fifthTextView: TextView,
    val activity: MainActivity,
    val flag: Boolean
) : View.OnClickListener {

    override fun onClick(view: View) {
        // Forwards every captured value unchanged, plus the clicked view, to
        // MainActivity.handleRowClick.
        MainActivity.handleRowClick(countRef, items, firstTextView, secondTextView, imageView, itemMap, firstLayout, thirdTextView, secondLayout, fourthTextView, fifthTextView, activity, flag, view)
    }
}
