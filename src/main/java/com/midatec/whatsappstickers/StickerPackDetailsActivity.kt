/*
 * The identifier, name and authority arrive as intent extras. One query on the stickers path gives
 * the file names, and each name becomes a 128x128 grid cell whose image Picasso loads from the
 * asset path of the same authority.
 */
package com.midatec.whatsappstickers

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView
import com.midatec.whatsappstickers.whatsapp_api.AddStickerPackActivity
import com.midatec.whatsappstickers.whatsapp_api.StickerContentProvider
import com.squareup.picasso.Picasso

/**
 * A pack's name and stickers, read through the content provider at the given authority, and a button
 * that adds it to WhatsApp.
 */
class StickerPackDetailsActivity : AddStickerPackActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sticker_pack_details)
        val identifier = intent.getStringExtra(EXTRA_STICKER_PACK_ID).orEmpty()
        val nome = intent.getStringExtra(EXTRA_STICKER_PACK_NAME).orEmpty()
        val base = Uri.parse("content://" + intent.getStringExtra(EXTRA_STICKER_PACK_AUTHORITY))
        findViewById<TextView>(R.id.nome).text = nome
        val imagens = findViewById<GridLayout>(R.id.imagens)
        // The path is, for example, stickers/gatos under the given authority; a null cursor is
        // skipped and leaves the grid empty.
        contentResolver.query(Uri.withAppendedPath(base, "${StickerContentProvider.STICKERS}/$identifier"), null, null, null, null)?.use {
            while (it.moveToNext()) {
                val arquivo = it.getString(it.getColumnIndexOrThrow(StickerContentProvider.STICKER_FILE_NAME_IN_QUERY))
                val imagem = ImageView(this)
                imagens.addView(imagem, 128, 128)
                Picasso.get().load(Uri.withAppendedPath(base, "${StickerContentProvider.STICKERS_ASSET}/$identifier/$arquivo")).into(imagem)
            }
        }
        // Only the identifier and name are passed on; the request supplies this app's own
        // authority, not the one read above.
        findViewById<View>(R.id.adicionar).setOnClickListener { addStickerPackToWhatsApp(identifier, nome) }
    }

    companion object {
        const val EXTRA_STICKER_PACK_ID = "sticker_pack_id"
        const val EXTRA_STICKER_PACK_AUTHORITY = "sticker_pack_authority"
        const val EXTRA_STICKER_PACK_NAME = "sticker_pack_name"
    }
}
