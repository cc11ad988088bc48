/*
 * Returns the latest app version when Access.isNewer ranks it above the installed one, else null.
 */
package com.example.paymentspeaker

import android.content.Context

internal class CheckForUpdateAction(private val app: Context) : () -> String? {
    override fun invoke(): String? =
        Access.latestAppVersion(app)?.takeIf { Access.isNewer(it, Access.installedVersion(app)) }
}
