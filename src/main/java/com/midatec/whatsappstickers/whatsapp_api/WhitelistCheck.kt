/*
 * Tries the two WhatsApp package names in order and stops at the first that answers yes. For each
 * name, the package-manager lookup skips an uninstalled package before its provider is queried.
 */
package com.midatec.whatsappstickers.whatsapp_api

import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import com.midatec.whatsappstickers.BuildConfig

object WhitelistCheck {
    private val WHATSAPP_PACKAGES = listOf("com.whatsapp", "com.whatsapp.w4b")

    /**
     * True only when an installed WhatsApp, consumer or business, says it has this app's pack.
     */
    fun isWhitelisted(context: Context, identifier: String): Boolean =
        WHATSAPP_PACKAGES.any { isWhitelistedFromProvider(context, identifier, it) }

    private fun isWhitelistedFromProvider(context: Context, identifier: String, whatsappPackageName: String): Boolean {
        try {
            context.packageManager.getPackageInfo(whatsappPackageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }
        val uri = Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
            .authority("$whatsappPackageName.provider.sticker_whitelist_check").appendPath("is_whitelisted")
            .appendQueryParameter("authority", BuildConfig.CONTENT_PROVIDER_AUTHORITY)
            .appendQueryParameter("identifier", identifier).build()
        context.contentResolver.query(uri, null, null, null, null)?.use {
            // Only a first row whose result column is 1 means yes. No row, a null cursor or any
            // other value gives false, and a missing column throws.
            return it.moveToFirst() && it.getInt(it.getColumnIndexOrThrow("result")) == 1
        }
        return false
    }
}
