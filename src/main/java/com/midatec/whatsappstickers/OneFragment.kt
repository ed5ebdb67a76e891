/*
 * Shows sticker packs from a remote JSON list in a RecyclerView and marks which ones are already
 * on the device. onCreateView attaches an adapter with no data yet and shows a loading overlay.
 * onResume records the identifiers of local packs, then fetches the list once, hides the overlay
 * and refreshes the adapter. Each row shows a pack's name, publisher, up to five previews and a
 * download or added state, and tapping it opens StickerPackDetailsActivity.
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
import com.midatec.whatsappstickers.whatsapp_api.StickerPack
import com.midatec.whatsappstickers.whatsapp_api.WhitelistCheck
import org.json.JSONArray

class OneFragment : Fragment() {
    /**
     * Null until the fetch succeeds. Each element is read as an object with the keys identifier,
     * name, publisher, referencia and a stickers array of file names.
     */
    var stickers: JSONArray?=null
    var rcv: RecyclerView?=null
    var rltv: RelativeLayout?=null
    /**
     * Identifiers of packs that StickerPacksManager finds locally, checked by onBindViewHolder to
     * choose a row's state.
     */
    val identifiers= ArrayList<String>()

    val photoThumbnails = HashMap<Int, Bitmap?>()
    var stickerPackList: List<StickerPack>? = null

    /**
     * Caches the views of one item_photo row, including the two alternative layouts for the
     * not-added and added states.
     */
    inner class PhotoViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView = view.findViewById(R.id.imageView)
        val imageView2: ImageView = view.findViewById(R.id.imageView2)
        val imageView3: ImageView = view.findViewById(R.id.imageView3)
        val imageView4: ImageView = view.findViewById(R.id.imageView4)
        val imageView5: ImageView = view.findViewById(R.id.imageView5)
        val nome: TextView = view.findViewById(R.id.textView)
        val criador: TextView = view.findViewById(R.id.textView2)
        val linear: LinearLayout = view.findViewById(R.id.lna)
        val tbaixar: TextView = view.findViewById(R.id.tbaixar)
        val tinstalado: TextView = view.findViewById(R.id.instalado)
        val lbaixar: LinearLayout = view.findViewById(R.id.lbaixar)
        val ladicionado: LinearLayout = view.findViewById(R.id.ladicionado)
    }

    inner class PhotoAdapter : RecyclerView.Adapter<PhotoViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_photo, parent, false)
            return PhotoViewHolder(view)
        }

        override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
            // The position comes from getItemCount, so it stays within the array's bounds.
            val sticker = stickers?.getJSONObject(position)
            // Key 1 is read for every position, so all rows share one entry; the Picasso path
            // below runs only while that entry is null.
            val thumbnail = photoThumbnails[1]

                    holder.imageView.setImageBitmap(thumbnail)
                    holder.imageView2.setImageBitmap(thumbnail)
                    holder.imageView3.setImageBitmap(thumbnail)
                    holder.imageView4.setImageBitmap(thumbnail)
                    holder.imageView5.setImageBitmap(thumbnail)
                // Reset to the not-added state on every bind because holders are reused, so a row
                // never keeps the state of the pack it showed before.
                holder.tbaixar.tag=sticker
                holder.tbaixar.text=resources.getString(R.string.baixar)
                holder.tinstalado.text=resources.getString(R.string.adicionado)
                holder.lbaixar.visibility = View.VISIBLE
                holder.ladicionado.visibility = View.GONE

                holder.linear.setOnClickListener {
                    val intent = Intent(context, StickerPackDetailsActivity::class.java)
                    // getString throws if the key is absent, so a pack object without identifier
                    // or name makes the tap fail.
                    intent.putExtra(StickerPackDetailsActivity.EXTRA_STICKER_PACK_ID, sticker?.getString("identifier"))
                    intent.putExtra(StickerPackDetailsActivity.EXTRA_STICKER_PACK_AUTHORITY, BuildConfig.CONTENT_PROVIDER_AUTHORITY)
                    intent.putExtra(StickerPackDetailsActivity.EXTRA_STICKER_PACK_NAME, sticker?.getString("name"))
                    // Request code 123; the list is rebuilt in onResume when the user comes back.
                    startActivityForResult(intent, 123)

                    println(sticker?.getString("identifier"))
                }
                // Packs already known locally show as added or as ready to add
                if(identifiers.contains(sticker?.getString("identifier"))){
                    // A locally present pack shows as added only when WhitelistCheck also accepts
                    // its identifier; otherwise the button text changes to adicionar. context!!
                    // throws if the fragment is detached.
                    if(WhitelistCheck.isWhitelisted(context!!,sticker?.getString("identifier").toString())) {
                        holder.lbaixar.visibility = View.GONE
                        holder.ladicionado.visibility = View.VISIBLE
                    }
                    else{
                        holder.tbaixar.text=resources.getString(R.string.adicionar)
                    }
                }
                if (thumbnail == null) {
                    // Each preview URL is referencia plus the file name, joined with no separator.
                    // With three files, only imageView to imageView3 load, and the other two keep
                    // the shared thumbnail set above.
                    val arr=sticker!!.getJSONArray("stickers")
                    if(arr.length()>0) {
                        Picasso.get().load(sticker.getString("referencia")+arr.get(0)).into(holder.imageView)
                        if(arr.length()>1) Picasso.get().load(sticker.getString("referencia")+arr.get(1)).into(holder.imageView2)
                        if(arr.length()>2) Picasso.get().load(sticker.getString("referencia")+arr.get(2)).into(holder.imageView3)
                        if(arr.length()>3) Picasso.get().load(sticker.getString("referencia")+arr.get(3)).into(holder.imageView4)
                    }
                    if(arr.length()>4) {
                        Picasso.get().load(sticker.getString("referencia") + arr.get(4)).into(holder.imageView5)
                    }
                }
                holder.nome.text=sticker?.getString("name")
            holder.criador.text=sticker?.getString("publisher")
        }

        override fun getItemCount(): Int {
            // Zero rows until the fetch sets stickers.
            return stickers?.length()?:0
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment

        val layout=inflater.inflate(R.layout.fragment_one, container, false)

        rcv = layout.findViewById(R.id.recyclerView)

        rcv!!.layoutManager = LinearLayoutManager(Detalhes().cn)


        rltv =layout.findViewById(R.id.loading)
        // Visible from creation and hidden only on a successful fetch. On failure the exception is
        // only printed, so the overlay stays.
        rltv!!.visibility=View.VISIBLE

        rcv!!.adapter=PhotoAdapter()

        return layout
    }

    override fun onResume() {
        super.onResume()
        stickerPackList = StickerPacksManager.getStickerPacks(context)
        // Runs on every resume and appends to the same list.
        stickerPackList!!.forEach { st->identifiers.add(st.identifier) }
        // Fetches once per fragment instance. Later resumes keep the loaded array and only hide
        // the overlay.
        if (stickers==null){
            "https://stickers.example/api/?app=stickers".httpGet().responseString { request, response, result ->
                when (result) {
                    is Result.Failure -> {
                        println(result.getException())
                    }
                    is Result.Success -> {
                        rltv!!.visibility=View.GONE
                        val strJson=result.get()
                        // JSONArray throws if the body is not a JSON array.
                        stickers=JSONArray(strJson)
                        // Notifies the attached adapter so it rereads getItemCount and binds the
                        // new rows. The safe call skips this if there is no adapter.
                        rcv?.adapter?.notifyDataSetChanged()

                    }
                }
            }
        }
        else  rltv!!.visibility=View.GONE

    }

}
