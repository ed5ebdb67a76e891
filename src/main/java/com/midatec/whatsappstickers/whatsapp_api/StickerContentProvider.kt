/*
 * Maps four content-URI shapes to codes with one UriMatcher. query answers the three metadata and
 * sticker-list shapes with MatrixCursors built in memory, getType names all four, and
 * openAssetFile opens files for the asset shape. Every lookup goes through packs(), which merges
 * packs inserted in this process, kept in memory only, with the saved ones.
 */
package com.midatec.whatsappstickers.whatsapp_api

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.UriMatcher
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.google.gson.Gson
import com.midatec.whatsappstickers.BuildConfig
import com.midatec.whatsappstickers.constants.Constants
import com.midatec.whatsappstickers.utils.StickerPacksManager
import java.io.File

/**
 * Serves the packs saved on the device, and those inserted, to WhatsApp, with the paths and columns
 * of WhatsApp's sticker content-provider contract.
 */
class StickerContentProvider : ContentProvider() {

    private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
        addURI(AUTHORITY, METADATA, METADATA_CODE)
        addURI(AUTHORITY, "$METADATA/*", METADATA_CODE_FOR_SINGLE_PACK)
        addURI(AUTHORITY, "$STICKERS/*", STICKERS_CODE)
        addURI(AUTHORITY, "$STICKERS_ASSET/*/*", STICKERS_ASSET_CODE)
    }

    // Inserted packs come first, so they stand over a saved pack with the same identifier.
    private val inseridos = ArrayList<StickerPack>()

    /**
     * The saved JSON is read again on every call, so packs saved by StickerPacksManager appear
     * without restarting the provider.
     */
    private fun packs() = (inseridos + StickerPacksManager.getStickerPacks(context)).distinctBy { it.identifier }

    /**
     * An unknown or null identifier gives null, which the callers turn into a cursor with no rows
     * or a null descriptor.
     */
    private fun pack(identifier: String?) = packs().firstOrNull { it.identifier == identifier }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
        when (matcher.match(uri)) {
            METADATA_CODE -> metadata(packs())
            METADATA_CODE_FOR_SINGLE_PACK -> metadata(listOfNotNull(pack(uri.lastPathSegment)))
            STICKERS_CODE -> MatrixCursor(arrayOf(STICKER_FILE_NAME_IN_QUERY, STICKER_FILE_EMOJI_IN_QUERY)).apply {
                // Emojis are joined with commas, so [x, y] becomes "x,y"; an unknown pack gives
                // the two columns and no rows.
                pack(uri.lastPathSegment)?.stickers?.forEach { addRow(arrayOf(it.imageFileName, it.emojis.joinToString(","))) }
            }
            else -> throw IllegalArgumentException("Unknown URI: $uri")
        }

    private fun metadata(packs: List<StickerPack>) = MatrixCursor(METADATA_COLUMNS).apply {
        packs.forEach {
            // The values follow METADATA_COLUMNS in order: the two store-link columns are left
            // empty, image_data_version gets "1", and the cache and animated flags get 0.
            addRow(arrayOf<Any>(it.identifier, it.name, it.publisher, it.trayImageFile, "", "", it.publisherEmail,
                it.publisherWebsite, it.privacyPolicyWebsite, it.licenseAgreementWebsite, "1", 0, 0))
        }
    }

    /**
     * Opens the tray icon or a sticker of a pack; other files are not served.
     */
    override fun openAssetFile(uri: Uri, mode: String): AssetFileDescriptor? {
        if (matcher.match(uri) != STICKERS_ASSET_CODE) throw IllegalArgumentException("Unknown URI: $uri")
        val pack = pack(uri.pathSegments[1]) ?: return null
        val nome = uri.pathSegments[2]
        // A name that is neither the tray image nor a listed sticker gives null instead of a file.
        if (nome != pack.trayImageFile && pack.stickers.none { it.imageFileName == nome }) return null
        val arquivo = File(Constants.STICKERS_DIRECTORY_PATH + pack.identifier + "/" + nome)
        // The file opens read-only whatever mode is asked, from offset 0 with unknown length; a
        // listed file that is absent on disk makes open throw FileNotFoundException.
        return AssetFileDescriptor(ParcelFileDescriptor.open(arquivo, ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH)
    }

    override fun getType(uri: Uri): String = when (matcher.match(uri)) {
        METADATA_CODE -> "vnd.android.cursor.dir/vnd.$AUTHORITY.$METADATA"
        METADATA_CODE_FOR_SINGLE_PACK -> "vnd.android.cursor.item/vnd.$AUTHORITY.$METADATA"
        STICKERS_CODE -> "vnd.android.cursor.dir/vnd.$AUTHORITY.$STICKERS"
        // The asset type comes from the name alone: a .png name is image/png, and anything else,
        // .webp included, is image/webp.
        STICKERS_ASSET_CODE -> if (uri.lastPathSegment!!.endsWith(".png")) "image/png" else "image/webp"
        else -> throw IllegalArgumentException("Unknown URI: $uri")
    }

    /**
     * Takes a pack as Gson JSON under "stickerPack" and serves it at once.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val pack = Gson().fromJson(values!!.getAsString("stickerPack"), StickerPack::class.java)
        // Index 0 puts the newest insert first, so a later insert with the same identifier wins
        // over an earlier one.
        inseridos.add(0, pack)
        return Uri.withAppendedPath(AUTHORITY_URI, "$METADATA/${pack.identifier}")
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("Not supported")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("Not supported")

    companion object {
        // The same constant goes out as the authority in the enable intent, so WhatsApp's queries
        // come back to this provider.
        private const val AUTHORITY = BuildConfig.CONTENT_PROVIDER_AUTHORITY
        val AUTHORITY_URI: Uri = Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).build()

        const val METADATA = "metadata"
        const val STICKERS = "stickers"
        const val STICKERS_ASSET = "stickers_asset"
        private const val METADATA_CODE = 1
        private const val METADATA_CODE_FOR_SINGLE_PACK = 2
        private const val STICKERS_CODE = 3
        private const val STICKERS_ASSET_CODE = 4

        const val STICKER_PACK_ICON_IN_QUERY = "sticker_pack_icon"
        const val STICKER_FILE_NAME_IN_QUERY = "sticker_file_name"
        const val STICKER_FILE_EMOJI_IN_QUERY = "sticker_emoji"
        private val METADATA_COLUMNS = arrayOf("sticker_pack_identifier", "sticker_pack_name", "sticker_pack_publisher",
            STICKER_PACK_ICON_IN_QUERY, "android_play_store_link", "ios_app_download_link", "sticker_pack_publisher_email",
            "sticker_pack_publisher_website", "sticker_pack_privacy_policy_website", "sticker_pack_license_agreement_website",
            "image_data_version", "whatsapp_will_not_cache_stickers", "animated_sticker_pack")
    }
}
