/*
 * Keeps the saved packs and their images in the stickers folder on external storage. The pack list
 * is one JSON file read and written whole with Gson; the save methods put images in one folder per
 * pack identifier through one shared scaling helper.
 */
package com.midatec.whatsappstickers.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.google.gson.Gson
import com.midatec.whatsappstickers.MainActivity
import com.midatec.whatsappstickers.constants.Constants
import com.midatec.whatsappstickers.identities.StickerPacksContainer
import com.midatec.whatsappstickers.whatsapp_api.Sticker
import com.midatec.whatsappstickers.whatsapp_api.StickerPack
import java.io.File
import java.io.FileOutputStream

object StickerPacksManager {
    lateinit var stickerPacksContainer: StickerPacksContainer

    // The saved packs' JSON lies in the stickers folder, beside the packs' own folders.
    private val packsJson: File
        get() = File(Constants.STICKERS_DIRECTORY_PATH + "contents.json")

    fun getStickerPacks(context: Context?): List<StickerPack> {
        // No file yet means no saved packs, so an empty list comes back instead of a read error.
        if (!packsJson.exists()) return ArrayList()
        return Gson().fromJson(packsJson.readText(), StickerPacksContainer::class.java).stickerPacks
    }

    fun saveStickerPacksToJson(container: StickerPacksContainer) {
        packsJson.writeText(Gson().toJson(container))
    }

    /**
     * With the pack's converter on, each image becomes a 512x512 WebP sticker; otherwise it is kept as
     * it is.
     */
    fun saveStickerPackFilesLocally(identifier: String, uries: List<Uri>, context: Context): List<Sticker> {
        val dir = File(Constants.STICKERS_DIRECTORY_PATH + identifier)
        // The flag is read once per call, so all images of one call get the same treatment.
        val converter = MainActivity.converter.toBoolean()
        return uries.map { uri ->
            val origem = File(uri.path!!)
            // With the converter on, a.png is saved as a.webp in the pack folder; otherwise the
            // name is kept.
            val destino = File(dir, if (converter) origem.nameWithoutExtension + ".webp" else origem.name)
            if (converter) {
                salvarImagem(origem, destino, 512, Bitmap.CompressFormat.WEBP)
            } else if (origem != destino) {
                origem.copyTo(destino, true)
            }
            Sticker(destino.name, ArrayList())
        }
    }

    fun createStickerPackTrayIconFile(source: Uri, target: Uri, context: Context) {
        // The tray icon becomes a 96x96 PNG, whatever the source format.
        salvarImagem(File(source.path!!), File(target.path!!), 96, Bitmap.CompressFormat.PNG)
    }

    private fun salvarImagem(origem: File, destino: File, lado: Int, formato: Bitmap.CompressFormat) {
        // Scaling to a square of side lado ignores the aspect ratio, so a 1024x512 image becomes
        // 512x512.
        val bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(origem.path), lado, lado, true)
        FileOutputStream(destino).use { bitmap.compress(formato, 100, it) }
    }
}
