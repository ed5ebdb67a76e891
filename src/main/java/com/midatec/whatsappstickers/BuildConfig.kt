package com.midatec.whatsappstickers

/**
 * What Gradle would generate for this app; no Gradle runs here.
 */
object BuildConfig {
    const val CONTENT_PROVIDER_AUTHORITY = "com.midatec.whatsappstickers.stickercontentprovider"
}
