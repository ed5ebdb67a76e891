/*
 * Shows a scrolling list of sticker packs downloaded as a JSON array from a remote endpoint.
 * onCreateView inflates the layout, shows a loading overlay and attaches the adapter. onResume,
 * which the fragment lifecycle runs afterwards, collects identifiers of locally known packs and,
 * on the first resume, requests the pack list, then hides the overlay and refreshes the adapter.
 * Each row binds one pack object: its name, publisher, up to five preview images, a download or
 * add label and whether the pack is whitelisted. Tapping a row opens a details activity with the
 * pack passed as JSON text.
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

class MemesFragment : Fragment() {

    /**
     * Identifiers of packs returned by StickerPacksManager; binding checks membership to relabel
     * the download text as an add action. Entries are appended on each resume, and contains gives
     * the same answer with repeats.
     */
    val identifiers = ArrayList<String>()

    /**
     * Stays null until the fetch succeeds; while null, getItemCount reports zero, so no row is
     * bound.
     */
    var stickers : JSONArray? = null
    /**
     * Only the entry at key 1 is read, and every row reads that same entry.
     */
    val photoThumbnails = HashMap<Int, Bitmap>()

    var rcv: RecyclerView? = null

    var rltv: RelativeLayout? = null

    override fun onResume() {
        super.onResume()
        val stickerPacks = StickerPacksManager.getStickerPacks(this.context)
        for (i in 0 until stickerPacks.size){
            identifiers.add(stickerPacks[i].identifier)
        }
        // The remote pack list is fetched only once per fragment instance
        if(stickers==null) {
            "https://stickers.example/pacotes/contents.json".httpGet()
                .responseString { _, _, result ->
                    when (result) {
                        is Result.Failure -> {
                            println(result.getException())
                        }
                        is Result.Success -> {
                            // Only this branch hides the overlay, so on failure the loading view
                            // stays visible.
                            rltv!!.visibility = View.GONE
                            // Assigned before the notify so that getItemCount returns the new
                            // length when the list lays out again.
                            stickers = JSONArray(result.get())
                            this.rcv!!.adapter?.notifyDataSetChanged()
                        }
                    }
                }
        }else{
            // The list was loaded on an earlier resume, so the overlay shown by onCreateView is
            // hidden at once.
            rltv!!.visibility = View.GONE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_one, container, false)
        val recyclerView: RecyclerView = rootView.findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(Detalhes().cn)

        this.rltv = rootView.findViewById(R.id.loading)
        // Shown here and hidden in onResume; the lifecycle calls onCreateView first, which is also
        // why rltv is already set when onResume dereferences it.
        this.rltv!!.visibility = View.VISIBLE

        this.rcv = recyclerView
        recyclerView.adapter = PhotoAdapter()

        return rootView
    }

    inner class PhotoAdapter : RecyclerView.Adapter<PhotoViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_photo, parent, false)
            return PhotoViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
            val sticker: JSONObject? = stickers?.getJSONObject(position)

            // The same bitmap goes into all five image views; when it is null, the previews are
            // loaded by Picasso further down.
            val bm = photoThumbnails.get(1)

            holder.imageView.setImageBitmap(bm)
            holder.imageView2.setImageBitmap(bm)
            holder.imageView3.setImageBitmap(bm)
            holder.imageView4.setImageBitmap(bm)
            holder.imageView5.setImageBitmap(bm)

            holder.tbaixar.setTag(sticker)
            // Set again on each bind because a recycled holder may still show the add label from
            // an earlier pack.
            holder.tbaixar.text = resources.getString(R.string.baixar)
            holder.tinstalado.text = resources.getString(R.string.adicionado)

            // The lambda captures this row's sticker, so the intent carries the pack bound at that
            // moment, serialized to JSON text under "conteudo".
            holder.linear.setOnClickListener{

                val b = Bundle()
                b.putString("conteudo",sticker.toString())

                val i = Intent(context,DetalhesBaixadosActivity::class.java)
                i.putExtras(b)
                startActivity(i)
            }

            if(identifiers.contains(sticker?.getString("identifier"))){
                holder.tbaixar.text = resources.getString(R.string.adicionar)
            }

            // Both branches set both layouts, so a recycled holder never keeps the visibility from
            // its previous pack.
            if(WhitelistCheck.isWhitelisted(context!!,sticker?.getString("identifier").toString())){
                holder.lbaixar.visibility = View.GONE
                holder.ladicionado.visibility = View.VISIBLE
            }else{
                holder.lbaixar.visibility = View.VISIBLE
                holder.ladicionado.visibility = View.GONE
            }

            if(identifiers.contains(sticker?.getString("identifier"))){
                holder.tbaixar.text = resources.getString(R.string.adicionar)
            }

            // When a thumbnail exists, nothing is loaded from the network.
            if(bm==null){
                // Each URL is referencia followed by one entry of the stickers array. With three
                // entries, for example, only the first three image views load, and the fourth and
                // fifth keep bm.
                val a = sticker!!.getJSONArray("stickers")
                if(a.length()>0) {
                    Picasso.get().load(sticker.getString("referencia") + a.get(0))
                        .into(holder.imageView)
                    if(a.length()>1) Picasso.get().load(sticker.getString("referencia") + a.get(1))
                        .into(holder.imageView2)
                    if(a.length()>2) Picasso.get().load(sticker.getString("referencia") + a.get(2))
                        .into(holder.imageView3)
                    if(a.length()>3) Picasso.get().load(sticker.getString("referencia") + a.get(3))
                        .into(holder.imageView4)
                }
                if(a.length()>4){
                    Picasso.get().load(sticker.getString("referencia") + a.get(4))
                        .into(holder.imageView5)
                }
            }

            holder.nome.text = sticker?.getString("name")
            holder.criador.text = sticker?.getString("publisher")
        }

        override fun getItemCount(): Int {
            // Zero until the remote list has been parsed.
            return stickers?.length() ?: 0
        }
    }

    inner class PhotoViewHolder(inflatedView: View) : RecyclerView.ViewHolder(inflatedView) {

        /**
         * Views are looked up once when the holder is created, so binding does no findViewById
         * calls.
         */
        val imageView: ImageView = inflatedView.findViewById(R.id.imageView)
        val imageView2: ImageView = inflatedView.findViewById(R.id.imageView2)
        val imageView3: ImageView = inflatedView.findViewById(R.id.imageView3)
        val imageView4: ImageView = inflatedView.findViewById(R.id.imageView4)
        val imageView5: ImageView = inflatedView.findViewById(R.id.imageView5)
        val nome: TextView = inflatedView.findViewById(R.id.textView)
        val criador: TextView = inflatedView.findViewById(R.id.textView2)
        val linear: LinearLayout = inflatedView.findViewById(R.id.lna)
        val tbaixar: TextView = inflatedView.findViewById(R.id.tbaixar)
        val tinstalado: TextView = inflatedView.findViewById(R.id.instalado)
        val lbaixar: LinearLayout = inflatedView.findViewById(R.id.lbaixar)
        val ladicionado: LinearLayout = inflatedView.findViewById(R.id.ladicionado)
    }


}
