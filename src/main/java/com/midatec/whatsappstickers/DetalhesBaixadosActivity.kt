/*
 * Reads the pack JSON from the intent, puts its name and publisher in two text views, and adds one
 * 128x128 image view per entry of its stickers array, each loaded by Picasso.
 */
package com.midatec.whatsappstickers

import android.os.Bundle
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.squareup.picasso.Picasso
import org.json.JSONObject

/**
 * A listed pack's name, publisher and sticker previews, from the pack's JSON under "conteudo".
 */
class DetalhesBaixadosActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detalhes_baixados)
        val pacote = JSONObject(intent.getStringExtra("conteudo").orEmpty())
        findViewById<TextView>(R.id.nome).text = pacote.getString("name")
        findViewById<TextView>(R.id.criador).text = pacote.getString("publisher")
        val imagens = findViewById<GridLayout>(R.id.imagens)
        val stickers = pacote.getJSONArray("stickers")
        for (i in 0 until stickers.length()) {
            val imagem = ImageView(this)
            imagens.addView(imagem, 128, 128)
            Picasso.get().load(pacote.getString("referencia") + stickers.get(i)).into(imagem)
        }
    }
}
