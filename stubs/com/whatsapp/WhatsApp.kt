// Stand-in for WhatsApp, a host program that is not rebuilt here. Handed the app's "enable sticker pack"
// intent, it reads the pack through the app's content provider as WhatsApp does (metadata, stickers,
// each sticker file and the tray file) and records the pack as added only when all of that reads. As
// its whitelist provider, it answers from that record. Installed by the start and the tests.
package com.whatsapp

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

class WhatsApp : ContentProvider() {
    private val adicionados = HashSet<String>()

    /**
     * Returns null when the pack was added, else the reason why not, as WhatsApp's validation_error.
     */
    fun adicionar(pedido: Intent): String? {
        val autoridade = pedido.getStringExtra("sticker_pack_authority")
        val identifier = pedido.getStringExtra("sticker_pack_id")
        val base = Uri.parse("content://$autoridade")
        val resolver = context!!.contentResolver
        try {
            val arquivos = ArrayList<String>()
            resolver.query(Uri.withAppendedPath(base, "metadata/$identifier"), null, null, null, null)!!.use {
                if (!it.moveToFirst()) return "pack not found: $identifier"
                arquivos.add(it.getString(it.getColumnIndexOrThrow("sticker_pack_icon")))
            }
            resolver.query(Uri.withAppendedPath(base, "stickers/$identifier"), null, null, null, null)!!.use {
                while (it.moveToNext()) arquivos.add(it.getString(it.getColumnIndexOrThrow("sticker_file_name")))
            }
            if (arquivos.size < 2) return "pack has no stickers"
            for (arquivo in arquivos) {
                val uri = Uri.withAppendedPath(base, "stickers_asset/$identifier/$arquivo")
                resolver.openAssetFileDescriptor(uri, "r")!!.createInputStream().use { it.readBytes() }
            }
        } catch (e: Exception) {
            return e.toString()
        }
        adicionados.add("$autoridade/$identifier")
        return null
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val chave = "${uri.getQueryParameter("authority")}/${uri.getQueryParameter("identifier")}"
        return MatrixCursor(arrayOf("result")).apply { addRow(arrayOf(if (chave in adicionados) 1 else 0)) }
    }

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
