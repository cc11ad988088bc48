@file:JvmName("MainActivityKt")

package com.example.paymentspeaker.app

/**
 * Request codes 77 to 81 must stay distinct so each returned result can be matched to its request.
 */
internal const val REQ_PERMISSIONS = 77

internal const val REQ_QR = 78

internal const val REQ_ICON = 79

private const val REQ_PHOTO = 80

internal const val REQ_ANN_PIC = 81

// Brand palette.
internal const val PRIMARY = 0xFF5B3FE0.toInt()      // #5B3FE0
/**
 * Each 0xFF literal is a Long; toInt() keeps the bits, giving an opaque ARGB colour stored as a
 * negative Int.
 */
internal const val PRIMARY_SOFT = 0xFFEEEAFE.toInt() // #EEEAFE
internal const val DARK_BG = 0xFF0B0B14.toInt()      // #0B0B14
internal const val NEUTRAL_BG = 0xFFF1F3F9.toInt()   // #F1F3F9
internal const val SUCCESS = 0xFF059669.toInt()      // #059669
internal const val SUCCESS_SOFT = 0xFFD1FAE5.toInt() // #D1FAE5
internal const val WARN_BG = 0xFFFEF3C7.toInt()      // #FEF3C7
internal const val WARN_TEXT = 0xFF92400E.toInt()    // #92400E
internal const val PAGE_BG = 0xFFF5F6FB.toInt()      // #F5F6FB page
internal const val BORDER = 0xFFE7E9F2.toInt()       // #E7E9F2 border
internal const val CARD_BG = 0xFFFFFFFF.toInt()      // #FFFFFF
internal const val TEXT = 0xFF0F172A.toInt()         // #0F172A text
internal const val GREY = 0xFF64748B.toInt()         // #64748B
internal const val DISABLED = 0xFFC7CBDA.toInt()     // #C7CBDA
internal const val BAD = 0xFFDC2626.toInt()          // #DC2626
internal const val BAD_SOFT = 0xFFFEE2E2.toInt()     // #FEE2E2
internal const val GOLD = 0xFFF59E0B.toInt()         // #F59E0B
internal const val VIOLET = 0xFF6D28D9.toInt()       // #6D28D9
internal const val BLUE = 0xFF2563EB.toInt()         // #2563EB
private const val TERMS_VERSION = 1
