/*
 * Shows the tabbed sticker screen and handles adding a tapped sticker pack. onCreate creates the
 * stickers directory, sets up the toolbar and the banner and interstitial ads, and loads the
 * stored packs into StickerPacksManager. After a short delay it fills the ViewPager with four
 * tabs. baixar reads the tapped pack's fields from the view's JSON tag, then either adds a stored
 * pack at once or downloads its zip with OkHttp, retrying on failure. The unzipped files become
 * sticker URIs, and saveStickerPack builds, saves and registers the pack on a worker thread.
 * onResume then updates the tapped card and may show the rating dialog, whose buttons drive
 * contagem and a marker file.
 */
package com.midatec.whatsappstickers

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.stepstone.apprating.AppRatingDialog
import com.stepstone.apprating.listener.RatingDialogListener
import com.midatec.whatsappstickers.activities.ExploreFragment
import com.midatec.whatsappstickers.activities.MyStickersFragment
import com.midatec.whatsappstickers.constants.Constants
import com.midatec.whatsappstickers.identities.StickerPacksContainer
import com.midatec.whatsappstickers.utils.FileUtils
import com.midatec.whatsappstickers.utils.StickerPacksManager
import com.midatec.whatsappstickers.whatsapp_api.AddStickerPackActivity
import com.midatec.whatsappstickers.whatsapp_api.StickerContentProvider
import com.midatec.whatsappstickers.whatsapp_api.StickerPack
import com.midatec.whatsappstickers.whatsapp_api.WhitelistCheck

import java.io.File
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.util.Arrays

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

/**
 * Inherits addStickerPackToWhatsApp from AddStickerPackActivity. The RatingDialogListener
 * callbacks below receive the button presses of the dialog built in showDialog.
 */
class MainActivity : AddStickerPackActivity(), RatingDialogListener {

    // Variáveis Globais
    internal lateinit var progress: ProgressDialog
    /**
     * progress2 covers the first layout in onCreate. progress, declared above, is created in
     * baixar and dismissed by saveStickerPack or by the download error dialog. Both are lateinit,
     * so they must be assigned by their posted Runnables before anything reads them.
     */
    internal lateinit var progress2: ProgressDialog
    var adp: ViewPagerAdapter? = null

    private var toolbar: Toolbar? = null
    private var tabLayout: TabLayout? = null
    private var viewPager: ViewPager? = null
    private var exploreFragment: ExploreFragment? = null
    private var myStickersFragment: MyStickersFragment? = null
    private var mAdView: AdView? = null
    /**
     * Counts onResume refreshes before the rating dialog may show again. At 0 or below the dialog
     * shows and the value resets to 1. Later sets it to 3, so the next three refreshes count
     * 3→2→1→0 and the fourth shows the dialog. Submit and Cancel set it to 100, but they also
     * write the marker, which stops the dialog on its own.
     */
    var contagem: Int = 0
    /**
     * Starts at 1, and onResume clears it on its first call. Within this file nothing else reads
     * it.
     */
    var vvf = 1
    /**
     * Captured when the activity is constructed. The Toast and AlertDialog built inside listener
     * objects use it, where this would mean the listener.
     */
    var cn: Context = this

    /**
     * The instance is stored in the companion object, so it outlives this activity instance and is
     * replaced each time this method runs.
     */
    internal fun loadFullScreenAds() {

        // Carregar Anuncio de Tela Cheia
        interstitialAd = InterstitialAd(this)
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
        interstitialAd.loadAd(AdRequest.Builder().build())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before any pack is read or unzipped, so the base folder exists. mkdirs does nothing
        // if the folder is already there.
        val stickercategoriesDirectory = File(Constants.STICKERS_DIRECTORY_PATH)
        stickercategoriesDirectory.mkdirs()
        setContentView(R.layout.activity_fixed_tabs)


        // Barra de Tarefas
        this.toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(this.toolbar)
        supportActionBar!!.title = resources.getString(R.string.app_name)
        loadFullScreenAds()
        // adiciona a propaganda
        this.mAdView = findViewById(R.id.adView)
        this.mAdView!!.loadAd(AdRequest.Builder().build())
        this.tabLayout = findViewById(R.id.tabs)
        this.viewPager = findViewById(R.id.viewpager)
        // Seeds the shared container with the packs already stored. saveStickerPack later appends
        // to this container and writes it back as JSON.
        StickerPacksManager.stickerPacksContainer = StickerPacksContainer("", "", StickerPacksManager.getStickerPacks(this))
        this.tabLayout!!.setupWithViewPager(this.viewPager)
        // This post is queued before the delayed Runnable below and is due earlier, so progress2
        // is assigned before that Runnable dismisses it.
        runOnUI(Runnable {
            progress2 = ProgressDialog(this)

            progress2.setMessage(resources.getString(R.string.loadi))
            progress2.setCancelable(false)
            progress2.show()
        })
        // Handler() binds to the current thread's looper, here the main one. The 50 ms delay lets
        // the dialog appear before the adapter builds the fragments. setupWithViewPager is called
        // again because the tabs take their titles from the adapter, which only exists from this
        // point.
        Handler().postDelayed({
            setupViewPager(this.viewPager!!)
            this.tabLayout!!.setupWithViewPager(this.viewPager)


            if (progress2 != null) {
                progress2.dismiss()
            }
        }, 50)
    }


    // Mostrar Dialog de Avaliacao
    private fun showDialog() {
        // create(this) makes this activity the listener, so the three buttons call onPositive,
        // onNegative and onNeutralButtonClicked. The five note texts go with ratings 1 to 5, and
        // the dialog opens at 5. Because it is not cancelable, it can only be closed with a
        // button.
        AppRatingDialog.Builder()
                .setPositiveButtonText(resources.getString(R.string.submit))
                .setNegativeButtonText(resources.getString(R.string.cancel))
                .setNeutralButtonText(resources.getString(R.string.later))
                .setNoteDescriptions(Arrays.asList(resources.getString(R.string.vb), resources.getString(R.string.ng), resources.getString(R.string.qo), resources.getString(R.string.verygood), resources.getString(R.string.excellent)))
                .setDefaultRating(5)
                .setTitle(resources.getString(R.string.rate_title))
                .setDescription(resources.getString(R.string.rate_description))
                .setCommentInputEnabled(true)
                .setDefaultComment(resources.getString(R.string.rate_default_comment))
                .setStarColor(R.color.starColor)
                .setNoteDescriptionTextColor(R.color.noteDescriptionTextColor)
                .setTitleTextColor(R.color.titleTextColor)
                .setDescriptionTextColor(R.color.contentTextColor)
                .setHint(resources.getString(R.string.rate_hint))
                .setHintTextColor(R.color.hintTextColor)
                .setCommentTextColor(R.color.commentTextColor)
                .setCommentBackgroundColor(R.color.commentBackgroundColor)
                .setWindowAnimation(R.style.MyDialogFadeAnimation)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .create(this)
                .show()
    }


    /**
     * Overwrites the named file in app-private storage. An IOException is caught and not passed
     * on, so the caller gets no sign of a failed write.
     */
    fun writeStringAsFile(fileContents: String, fileName: String) {
        try {
            val out = FileWriter(File(this.filesDir, fileName))
            out.write(fileContents)
            out.close()
        } catch (e: IOException) {
        }

    }

    /**
     * A missing or unreadable file throws an IOException (FileNotFoundException is one), so
     * callers get "". onResume treats that as no marker.
     */
    fun readFileAsString(fileName: String): String {
        var tt = ""
        try {
            tt = File(filesDir, fileName).readText()
        } catch (e: IOException) {


        }
        return tt
    }


    /**
     * onResume skips the rating prompt whenever this file contains "salvo", so after this call the
     * prompt does not show again.
     */
    fun nexibir() {
        writeStringAsFile("salvo", this.applicationContext.packageName + ".txt")
    }


    override fun onNegativeButtonClicked() {
        nexibir()
        contagem = 100
    }

    /**
     * Later writes no marker, so the prompt comes back after the countdown kept in contagem.
     */
    override fun onNeutralButtonClicked() {
        contagem = 3
    }


    /**
     * The rating i and comment s are not used here. The market: scheme opens the store app. If no
     * app handles it, ActivityNotFoundException switches to the store's web page.
     */
    override fun onPositiveButtonClicked(i: Int, s: String) {
        nexibir()
        contagem = 100
        try {
            val uri = Uri.parse("market://details?id=" + this.applicationContext.packageName)
            val goToMarket = Intent(Intent.ACTION_VIEW, uri)
            startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + this.applicationContext.packageName)))

        }

    }


    /**
     * These fields describe only the most recent tap. baixar sets them, and the OkHttp callback
     * and the saveStickerPack thread read them later.
     */
    val photoThumbnails = HashMap<Int, Bitmap>()
    var referencia = ""
    var identifier = ""
    var resource_zip = ""
    var pack_name = ""
    var pack_publisher = ""
    /**
     * Holds the file URIs of the stickers found after unzipping. baixar replaces the list on each
     * tap.
     */
    internal var uries: MutableList<Uri> = ArrayList()

    /**
     * Takes a View so that a layout can use it as an onClick handler. It opens another app's store
     * listing and falls back to the web page, like onPositiveButtonClicked.
     */
    fun abrir(v: View) {

        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.stickercreator")))
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.stickercreator")))
        }

    }


    private var cartao: View? = null
    private var clicou: Boolean = false


    /**
     * Bound to the main looper, so runOnUI can update views from OkHttp callback threads and from
     * the worker thread. Posted Runnables run in the order they were posted.
     */
    var UIHandler: Handler = Handler(Looper.getMainLooper())
    fun runOnUI(runnable: Runnable) {
        UIHandler.post(runnable)
    }


    /**
     * Tab order follows the order of the addFrag calls. The string passed with each fragment
     * becomes its tab label.
     */
    private fun setupViewPager(viewPager: ViewPager) {
        val adapter = ViewPagerAdapter(supportFragmentManager, false)
        adapter.addFrag(OneFragment(), resources.getString(R.string.stickers))
        adapter.addFrag(FramentoTwo(), resources.getString(R.string.criar_stickers))
        adapter.addFrag(MemesFragment(), resources.getString(R.string.memes))
        adapter.addFrag(Memes2Fragment(), resources.getString(R.string.memes2))

        viewPager.adapter = adapter
    }


    override fun onResume() {
        super.onResume()
        if (vvf == 1) {
            vvf = 0
        }
        // clicou is set only by baixar, so this refresh runs only after a download or add was
        // started. cartao is the card whose buttons are toggled.
        if (clicou) {
            val lbaixar = cartao?.findViewById<LinearLayout>(R.id.lbaixar)
            val ladicionado = cartao?.findViewById<LinearLayout>(R.id.ladicionado)
            // The card switches to its "added" layout when WhitelistCheck reports the identifier.
            // Otherwise the download layout stays visible, with its label changed to the adicionar
            // string.
            if (WhitelistCheck.isWhitelisted(this@MainActivity, identifier)) {
                lbaixar!!.visibility = View.GONE
                ladicionado!!.visibility = View.VISIBLE
            } else {
                lbaixar!!.visibility = View.VISIBLE
                ladicionado!!.visibility = View.GONE
                val tbaixar = cartao?.findViewById<TextView>(R.id.tbaixar)
                tbaixar!!.text = resources.getString(R.string.adicionar)
            }

            // Once the marker is absent, contagem decides the prompt. With the default 0, the
            // first refresh after a tap shows it and sets contagem to 1. The next refresh counts
            // it down to 0, and the one after that shows the prompt again.
            if (!readFileAsString(this.applicationContext.packageName + ".txt").contains("salvo")) {
                if (contagem <= 0) {


                    showDialog()
                    contagem = 1

                } else {
                    contagem--
                }
            }
        }
    }


    /**
     * Shared by all instances. Reading any of these before it has been assigned throws, since they
     * are lateinit. baixar sets converter from the pack JSON, and loadFullScreenAds sets
     * interstitialAd.
     */
    companion object {

        lateinit var converter: String
        lateinit var interstitialAd: InterstitialAd
        lateinit var chaves: List<String>
    }


    /**
     * Each change in the query text shows a Toast with that text, and submitting reuses the same
     * handler. The menu item must use a SearchView as its action view, or the cast throws.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_menu, menu)
        val menuItem = menu.findItem(R.id.search_sticker)
        val searchview = menuItem.actionView as SearchView
        searchview.setOnQueryTextListener(object : SearchView.OnQueryTextListener, View.OnFocusChangeListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return onQueryTextChange(query)
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                Toast.makeText(cn, "Our word : " + newText, Toast.LENGTH_SHORT).show()
                return true
            }

            override fun onFocusChange(v: View?, hasFocus: Boolean) {

            }
        })


        return super.onCreateOptionsMenu(menu)
    }


    var aaa: Int = 0
    /**
     * Counts failed attempts for the current download. baixar resets it to 0 on every tap.
     */
    var total_erros: Int = 0


    /**
     * Storage permissions are requested, but the method goes on without waiting for the answer.
     * Each key read from the tag must exist, or getString throws JSONException. That happens after
     * cartao and clicou are set but before any download starts.
     */
    @Throws(JSONException::class)
    fun baixar(v: View) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), 2)
        }
        total_erros = 0
        // cartao is the grandparent of the tapped view, the card holding the lbaixar and
        // ladicionado layouts.
        cartao = v.parent as View?
        cartao = cartao?.parent as View
        clicou = true
        uries = ArrayList()
        val pacote = v.tag as JSONObject
        identifier = pacote.getString("identifier")
        referencia = pacote.getString("referencia")
        resource_zip = pacote.getString("zip")
        pack_name = pacote.getString("name")
        pack_publisher = pacote.getString("publisher")
        converter = pacote.getString("converter")

        // So baixa o pacote se ele ainda nao estiver salvo
        val stickerPacks = StickerPacksManager.getStickerPacks(this)
        // Any stored pack with the same identifier marks this one as present. The download is then
        // skipped and the add request is sent at once.
        var precisaBaixar = true
        for (i in 0 until stickerPacks.size) {
            if (stickerPacks[i].identifier == identifier) {
                precisaBaixar = false
            }
        }
        if (precisaBaixar) {
            try {
                // The progress dialog is posted before the call is enqueued, so the setMessage
                // post in onResponse runs after the dialog exists.
                runOnUI(Runnable {
                    progress = ProgressDialog(this)
                    progress.setMessage(resources.getString(R.string.baixando_pacote))
                    progress.setCancelable(false)
                    progress.show()
                })
                // The two values are joined with no separator, so referencia must carry any
                // trailing slash the URL needs.
                downloadFileAsync(referencia + resource_zip)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            addStickerPackToWhatsApp(identifier, pack_name)
        }
    }


    @Throws(Exception::class)
    fun downloadFileAsync(downloadUrl: String) {
        // enqueue runs the callbacks on an OkHttp background thread. That is why every view change
        // below goes through runOnUI.
        OkHttpClient().newCall(Request.Builder().url(downloadUrl).build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Tenta de novo ate 3 vezes antes de mostrar o erro
                if (total_erros < 3) {
                    runOnUI(Runnable {
                        Handler().postDelayed({
                            downloadFileAsync(downloadUrl)
                        }, 2000)
                    })
                    total_erros = total_erros + 1
                } else {
                    runOnUI(Runnable {
                        val builder = AlertDialog.Builder(cn)
                        builder.setMessage(R.string.erro_baixar).setCancelable(true)
                                .setPositiveButton("Ok") { dialog, _ ->
                                    dialog.dismiss()
                                    // Pressing Ok also closes the download progress dialog, which
                                    // nothing else closes on this failure path.
                                    progress.dismiss()
                                }
                        builder.show()
                    })
                }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // A non-successful HTTP status, or any failure below, goes to onFailure, which
                    // retries and then shows the error.
                    if (!response.isSuccessful) {
                        throw IOException("Failed to download file: " + response)
                    }
                    // Canonical paths resolve ".." parts. An identifier such as "../x" therefore
                    // lands outside the stickers folder, fails the prefix check and is rejected
                    // before any file is written.
                    val stickersBaseDir = File(Constants.STICKERS_DIRECTORY_PATH).canonicalFile
                    val packDir = File(Constants.STICKERS_DIRECTORY_PATH + identifier).canonicalFile
                    if (!packDir.path.startsWith(stickersBaseDir.path + File.separator)) {
                        throw IOException("Invalid sticker pack identifier: " + identifier)
                    }
                    runOnUI(Runnable {
                        progress.setMessage(resources.getString(R.string.convertendo_stickers))
                    })
                    // Every download reuses the same zip.zip in filesDir, and bytes() reads the
                    // whole body into memory.
                    val fos = FileOutputStream(filesDir.absolutePath + "/zip.zip")
                    fos.use { fos.write(response.body()!!.bytes()) }
                    unzip(File(filesDir.absolutePath + "/zip.zip"), File(Constants.STICKERS_DIRECTORY_PATH + identifier))
                    // listFiles returns null when the directory is missing, and the !! then throws,
                    // which also goes to onFailure.
                    val files = File(Constants.STICKERS_DIRECTORY_PATH + identifier).listFiles()
                    var i = 0
                    for (f in files!!) {
                        // tray.png and tray.webp are left out of the sticker list, and the first other
                        // file is copied as tray.webp. listFiles gives no order, so which sticker
                        // becomes the tray icon is not fixed.
                        if (f.isFile && f.name != "tray.png" && f.name != "tray.webp") {
                            uries.add(Uri.fromFile(f))
                            // A primeira figurinha vira o icone da bandeja
                            if (i == 0) {
                                f.copyTo(File(Constants.STICKERS_DIRECTORY_PATH + identifier + "/tray.webp"), true)
                            }
                            i++
                        }
                    }
                    saveStickerPack(uries, pack_name, pack_publisher)
                } catch (e: Exception) {
                    onFailure(call, IOException(e))
                }
            }
        })
    }


    @Throws(IOException::class)
    fun unzip(zipFile: File, targetDirectory: File) {
        Baixar().unzip(zipFile, targetDirectory)
    }


    /**
     * File copying and JSON writes run on a new thread. The pack is saved to JSON and inserted
     * into the content provider before the add request is made. The progress dialog is dismissed
     * whether or not these steps succeed.
     */
    private fun saveStickerPack(uries: List<Uri>, name: String, author: String) {
        Thread(Runnable {
            try {
                // uries[0] throws when the pack has no stickers. That is caught below, the dialog
                // is still dismissed, and WhatsApp is not asked.
                val stickerPack = StickerPack(identifier, name, author, uries.toTypedArray()[0].toString(), "", "http://publisher.example/", "", "")
                stickerPack.setStickers(StickerPacksManager.saveStickerPackFilesLocally(stickerPack.identifier, uries, this@MainActivity))
                val dir = Constants.STICKERS_DIRECTORY_PATH + identifier
                // A random name keeps each tray icon distinct. The tray.webp copied during
                // download is the source, and the result is written into the pack folder.
                val trayIconFile = FileUtils.generateRandomIdentifier() + ".png"
                StickerPacksManager.createStickerPackTrayIconFile(Uri.fromFile(File(Constants.STICKERS_DIRECTORY_PATH + identifier + "/tray.webp")), Uri.parse(dir + "/" + trayIconFile), this@MainActivity)
                stickerPack.trayImageFile = trayIconFile
                StickerPacksManager.stickerPacksContainer.addStickerPack(stickerPack)
                StickerPacksManager.saveStickerPacksToJson(StickerPacksManager.stickerPacksContainer)
                insertStickerPackInContentProvider(stickerPack)
                addStickerPackToWhatsApp(identifier, pack_name)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            runOnUI(Runnable {
                dismissDialog(this@MainActivity, progress)
            })
        }).start()
    }


    /**
     * Returns early when the activity is gone, so a dialog whose window is gone is not touched.
     * isDestroyed needs API 17 (JELLY_BEAN_MR1), so older devices check isFinishing instead.
     */
    private fun dismissDialog(activity: Activity, dialog: Dialog?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (activity.isDestroyed) {
                return
            }
        } else if (activity.isFinishing) {
            return
        }
        if (dialog != null && dialog.isShowing) {
            dialog.dismiss()
        }
    }


    /**
     * The whole pack is serialized with Gson into a single value under the key stickerPack and
     * inserted at StickerContentProvider's authority URI.
     */
    private fun insertStickerPackInContentProvider(stickerPack: StickerPack) {
        val values = ContentValues()
        values.put("stickerPack", Gson().toJson(stickerPack))
        contentResolver.insert(StickerContentProvider.AUTHORITY_URI, values)
    }
}
