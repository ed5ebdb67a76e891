package com.midatec.whatsappstickers

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.github.kittinunf.fuel.core.FuelManager
import com.midatec.whatsappstickers.whatsapp_api.StickerContentProvider
import com.squareup.picasso.PicassoProvider
import com.whatsapp.WhatsApp
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import servidor.ServidorDePacotes
import java.io.File
import java.net.URL
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The host's part, for the start and the tests: the pack server on this machine with the app's list
 * addresses pointed at it, the providers that a phone would create, and WhatsApp when asked for.
 */
class Anfitriao {
    val servidor = ServidorDePacotes(File("stubs/pacotes"))

    init {
        porta = servidor.porta
        // A test that holds the list requests doesn't hold the next test's.
        portao = null
        // The user grants the storage permissions that baixar asks for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.midatec.whatsappstickers.com.squareup.picasso")
        Robolectric.setupContentProvider(StickerContentProvider::class.java, BuildConfig.CONTENT_PROVIDER_AUTHORITY)
    }

    fun instalarWhatsApp(): WhatsApp {
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        return Robolectric.setupContentProvider(WhatsApp::class.java, "com.whatsapp.provider.sticker_whitelist_check")
    }

    /** Opens the app and waits for the first list's rows. */
    fun abrir(): ActivityController<MainActivity> {
        val controle = Robolectric.buildActivity(MainActivity::class.java).setup()
        linhas(controle.get(), 0)
        return controle
    }

    /** The list of the given tab, laid out here: the rows are not laid out otherwise. */
    fun lista(activity: MainActivity, aba: Int): RecyclerView {
        val paginas = activity.findViewById<ViewPager>(R.id.viewpager)
        paginas.currentItem = aba
        shadowOf(Looper.getMainLooper()).idle()
        val lista = (paginas.adapter as ViewPagerAdapter).getItem(aba).requireView().findViewById<RecyclerView>(R.id.recyclerView)
        lista.measure(0, 0)
        lista.layout(0, 0, 1000, 4000)
        return lista
    }

    /** The list's rows, once they have come from the server. */
    fun linhas(activity: MainActivity, aba: Int): List<View> {
        esperar { lista(activity, aba).childCount > 0 }
        val lista = lista(activity, aba)
        return (0 until lista.childCount).map { lista.getChildAt(it) }
    }

    /** A row's name and publisher. */
    fun descrever(linha: View) =
        linha.findViewById<TextView>(R.id.textView).text.toString() + " / " + linha.findViewById<TextView>(R.id.textView2).text

    fun linha(activity: MainActivity, aba: Int, nome: String) =
        linhas(activity, aba).first { it.findViewById<TextView>(R.id.textView).text == nome }

    /** Taps the row's "baixar" and waits until WhatsApp is asked. */
    fun baixar(activity: MainActivity, nome: String) {
        linha(activity, 0, nome).findViewById<View>(R.id.tbaixar).performClick()
        esperar { shadowOf(activity).peekNextStartedActivityForResult() != null }
    }

    /** Runs the main looper, its clock included, until the condition holds. */
    fun esperar(condicao: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condicao()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    /** Hands the intent that the activity started to the WhatsApp stand-in, and its answer back. */
    fun entregar(activity: Activity, whatsapp: WhatsApp) {
        val pedido = shadowOf(activity).nextStartedActivityForResult.intent
        val erro = whatsapp.adicionar(pedido)
        shadowOf(activity).receiveResult(pedido, if (erro == null) Activity.RESULT_OK else Activity.RESULT_CANCELED,
            Intent().putExtra("validation_error", erro))
    }

    companion object {
        private var porta = 0
        /** While set, the list requests wait for it, as for a slow server (5 s at most). */
        var portao: CountDownLatch? = null

        init {
            FuelManager.instance.addRequestInterceptor { next ->
                { r ->
                    portao?.await(5, TimeUnit.SECONDS)
                    r.url = URL("http://127.0.0.1:$porta" + r.url.file)
                    next(r)
                }
            }
        }
    }
}
