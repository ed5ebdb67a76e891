/*
 * Shows sticker packs fetched as a JSON array from a remote endpoint in a RecyclerView, one row
 * per pack. onCreateView builds the list and shows a loading view, and onResume starts the
 * download once while no list is held. On success it stores the array, hides the loader and
 * refreshes the adapter. PhotoAdapter reads the shared stickers array and the identifiers list to
 * fill each row, load up to five sticker previews and choose the download or added state. Tapping
 * a row opens DetalhesBaixadosActivity with that pack's JSON.
 */
package com.midatec.whatsappstickers

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result
import com.squareup.picasso.Picasso
import com.midatec.whatsappstickers.utils.StickerPacksManager
import com.midatec.whatsappstickers.whatsapp_api.WhitelistCheck

import org.json.JSONArray
import org.json.JSONObject

class Memes2Fragment : Fragment() {
    /**
     * Identifiers of locally stored packs, appended on every onResume; a row whose identifier
     * appears here gets the adicionar label instead of baixar.
     */
    val identifiers: ArrayList<String> = arrayListOf()
    val photoThumbnails: HashMap<Int, Bitmap> =  HashMap()
    /**
     * Null until the first successful download, so getItemCount reports zero rows and onResume
     * knows a fetch is still needed.
     */
    var stickers: JSONArray? = null
    var rltv: RelativeLayout? = null
    var rcv: RecyclerView? = null

    override fun onResume() {
        super.onResume()
        val stickerPacks = StickerPacksManager.getStickerPacks(context)
        for (x in 0 until stickerPacks.size) {
            identifiers.add(stickerPacks[x].identifier)
        }
        // The pack list is only fetched from the server while nothing has been loaded yet
        if (stickers == null) {
            "https://sticker-api.example/isticker/api.json".httpGet().responseString { req, res, result ->
                when (result) {
                    is Result.Failure -> {
                        // On failure the exception is only printed, so the loading view stays
                        // visible and the list stays empty.
                        val ex = result.getException()
                        println(ex)
                    }
                    is Result.Success -> {
                        // rltv and rcv are set in onCreateView, so this callback depends on the
                        // view having been created first.
                        rltv!!.visibility = View.GONE
                        val data = result.get()
                        // Each element is read in onBindViewHolder as an object with identifier,
                        // name, publisher, referencia and stickers fields.
                        stickers = JSONArray(data)
                        rcv!!.adapter?.notifyDataSetChanged()
                    }
                }
            }
        } else {
            // A list is already held, so the loader is hidden without fetching again.
            rltv!!.visibility = View.GONE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_one, container, false)
        val mRecyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        mRecyclerView.layoutManager = LinearLayoutManager(Detalhes().cn)
        rltv = view.findViewById(R.id.loading)
        // The loader stays visible until onResume either finishes a download or finds stickers
        // already loaded.
        rltv!!.visibility = View.VISIBLE
        rcv = mRecyclerView
        // The adapter reads stickers directly, so a notifyDataSetChanged after the download is
        // enough to show the rows.
        mRecyclerView.adapter = PhotoAdapter()
        return view
    }

    inner class PhotoViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val imageView: ImageView = v.findViewById(R.id.imageView)
        val imageView2: ImageView = v.findViewById(R.id.imageView2)
        val imageView3: ImageView = v.findViewById(R.id.imageView3)
        val imageView4: ImageView = v.findViewById(R.id.imageView4)
        val imageView5: ImageView = v.findViewById(R.id.imageView5)
        val nome: TextView = v.findViewById(R.id.textView)
        val criador: TextView = v.findViewById(R.id.textView2)
        val linear: LinearLayout = v.findViewById(R.id.lna)
        val tbaixar: TextView = v.findViewById(R.id.tbaixar)
        val tinstalado: TextView = v.findViewById(R.id.instalado)
        val lbaixar: LinearLayout = v.findViewById(R.id.lbaixar)
        val ladicionado: LinearLayout = v.findViewById(R.id.ladicionado)
    }

    inner class PhotoAdapter : RecyclerView.Adapter<PhotoViewHolder>() {
        override fun getItemCount(): Int {
            // Stays at zero until the download succeeds, so no row is bound while stickers is
            // null.
            return if (stickers != null) {
                stickers!!.length()
            } else 0
        }

        override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
            val s: JSONObject? = if (stickers != null) {
                stickers!!.getJSONObject(position)
            } else {
                null
            }
            // Every image slot is reset to this bitmap first, which clears previews left on a
            // recycled row before new ones load.
            val thumbBitmap =  photoThumbnails[1]
            holder.imageView.setImageBitmap(thumbBitmap)
            holder.imageView2.setImageBitmap(thumbBitmap)
            holder.imageView3.setImageBitmap(thumbBitmap)
            holder.imageView4.setImageBitmap(thumbBitmap)
            holder.imageView5.setImageBitmap(thumbBitmap)
            // Stores the row's pack object on the download label.
            holder.tbaixar.tag = s
            holder.tbaixar.text = resources.getString(R.string.baixar)
            holder.tinstalado.text = resources.getString(R.string.adicionado)
            holder.linear.setOnClickListener {
                val b = Bundle()
                // The whole pack object is passed as a JSON string under the key conteudo.
                b.putString("conteudo", s.toString())
                val intent = Intent(context, DetalhesBaixadosActivity::class.java)
                intent.putExtras(b)
                startActivity(intent)
            }
            if (identifiers.contains(s?.getString("identifier"))) {
                holder.tbaixar.text =
                        resources.getString(R.string.adicionar)
            }
            // A whitelisted pack shows the added layout and hides the download layout; the else
            // branch sets both views again because rows are reused.
            if (WhitelistCheck.isWhitelisted(context!!, s?.getString("identifier").toString())) {
                holder.lbaixar.visibility = View.GONE
                holder.ladicionado.visibility = View.VISIBLE
            } else {
                holder.lbaixar.visibility = View.VISIBLE
                holder.ladicionado.visibility = View.GONE
            }
            if (identifiers.contains(s?.getString("identifier"))) {
                holder.tbaixar.text =
                        resources.getString(R.string.adicionar)
            }
            // Picasso loads previews only when no cached bitmap exists. Each URL is referencia
            // plus a file entry, so "base/" + "a.webp" gives "base/a.webp". With three entries,
            // slots one to three are loaded and slots four and five stay empty.
            if (thumbBitmap == null) {
                val imgStkrs = s!!.getJSONArray("stickers")
                if (imgStkrs != null && imgStkrs.length() > 0) {
                    Picasso.get().load(s.getString("referencia") + imgStkrs.get(0)).into(holder.imageView)
                    if (imgStkrs.length() > 1) Picasso.get().load(s.getString("referencia") + imgStkrs.get(1)).into(holder.imageView2)
                    if (imgStkrs.length() > 2) Picasso.get().load(s.getString("referencia") + imgStkrs.get(2)).into(holder.imageView3)
                    if (imgStkrs.length() > 3) Picasso.get().load(s.getString("referencia") + imgStkrs.get(3)).into(holder.imageView4)
                }
                if (imgStkrs.length() > 4) {
                    Picasso.get().load(s.getString("referencia") + imgStkrs.get(4)).into(holder.imageView5)
                }
            }
            // Name and publisher come from the same pack object as the previews.
            holder.nome.text =  s?.getString("name")
            holder.criador.text =  s?.getString("publisher")
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
            // Each row is inflated from item_photo, and the holder looks up its views once.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_photo, parent, false)
            return PhotoViewHolder(view)
        }
    }
}
