/*
 * Robolectric tests of the main screen against the local pack server. They cover the title and
 * tabs, the three lists' rows, and the loading view while Anfitriao.portao holds the list
 * requests. They also cover opening details from a row, the store link, the search toast and when
 * the rating prompt shows after WhatsApp returns.
 */
package com.midatec.whatsappstickers

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.GridLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A fresh Anfitriao per test resets the request gate and starts a new server.
     */
    private val anfitriao = Anfitriao()

    @After
    fun parar() = anfitriao.servidor.parar()

    /**
     * Rows as "name / publisher" text, in list order.
     */
    private fun linhas(activity: MainActivity, aba: Int) = anfitriao.linhas(activity, aba).map { anfitriao.descrever(it) }

    @Test
    fun abreComTituloEAbas() {
        val activity = anfitriao.abrir().get()
        assertEquals("Figurinhas", activity.findViewById<Toolbar>(R.id.toolbar).title)
        val abas = activity.findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf("stickers", "criar stickers", "memes", "mais memes"), (0 until abas.tabCount).map { abas.getTabAt(it)!!.text })
    }

    @Test
    fun listasMostramOsPacotesDoServidor() {
        val activity = anfitriao.abrir().get()
        // Tab 1 is skipped because it holds the create-stickers button, not a list.
        assertEquals(listOf("Cachorros / Bruno Lima", "Gatos fofos / Ana Souza"), linhas(activity, 0))
        assertEquals(listOf("Memes clássicos / Carla Dias", "Futebol / Diego Rocha"), linhas(activity, 2))
        assertEquals(listOf("Bom dia / Elisa Melo", "Risadas / Fábio Nunes"), linhas(activity, 3))
    }

    @Test
    fun listasNaoEsperamOServidor() {
        // Set before the activity is built, so the first list requests block, for at most 5 s
        // each.
        Anfitriao.portao = CountDownLatch(1)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits only for the adapter, not for rows, since no rows can arrive while the gate is
        // closed.
        anfitriao.esperar { activity.findViewById<ViewPager>(R.id.viewpager).adapter != null }
        // While the server has not answered, each list shows its loading view; then its rows.
        for (aba in listOf(0, 2, 3)) {
            assertEquals(View.VISIBLE, (anfitriao.lista(activity, aba).parent as View).findViewById<View>(R.id.loading).visibility)
        }
        // Opening the gate lets the held requests reach the server, after which each list fills
        // with two rows.
        Anfitriao.portao!!.countDown()
        for (aba in listOf(0, 2, 3)) assertEquals(2, anfitriao.linhas(activity, aba).size)
    }

    @Test
    fun linhaDeOutraListaAbreDetalhes() {
        val activity = anfitriao.abrir().get()
        anfitriao.linha(activity, 2, "Memes clássicos").performClick()
        // A row of another list starts the downloaded-details screen with a plain startActivity,
        // not for a result.
        val detalhes = Robolectric.buildActivity(DetalhesBaixadosActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertEquals("Memes clássicos", detalhes.findViewById<TextView>(R.id.nome).text)
        assertEquals("Carla Dias", detalhes.findViewById<TextView>(R.id.criador).text)
        // One grid cell per sticker entry, four here.
        assertEquals(4, detalhes.findViewById<GridLayout>(R.id.imagens).childCount)
    }

    @Test
    fun criarStickersAbreALoja() {
        val activity = anfitriao.abrir().get()
        val paginas = activity.findViewById<ViewPager>(R.id.viewpager)
        paginas.currentItem = 1
        // One looper step, so the newly selected page's view exists before it is used.
        anfitriao.esperar { true }
        (paginas.adapter as ViewPagerAdapter).getItem(1).requireView().findViewById<View>(R.id.abrir).performClick()
        assertEquals("market://details?id=com.example.stickercreator", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun buscaMostraAPalavra() {
        val activity = anfitriao.abrir().get()
        val busca = activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.search_sticker).actionView as SearchView
        // A toast with the text appears while typing as well as on submit.
        busca.setQuery("gato", false)
        assertEquals("Our word : gato", ShadowToast.getTextOfLatestToast())
        busca.setQuery("cão", true)
        assertEquals("Our word : cão", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun avaliacaoDepoisDeVoltarDoWhatsApp() {
        val controle = anfitriao.abrir()
        val activity = controle.get()
        anfitriao.baixar(activity, "Cachorros")
        controle.pause().resume()
        // Returning from WhatsApp shows the rating prompt right away.
        val primeira = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(primeira.isShowing)
        // "Later" skips three resumes; the fourth shows the prompt again.
        primeira.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        // Idling runs the dismissal and the neutral button's handler before the resumes are
        // counted.
        shadowOf(Looper.getMainLooper()).idle()
        repeat(3) { controle.pause().resume() }
        // The same dialog here means no new prompt showed during the three skipped resumes.
        assertSame(primeira, ShadowDialog.getLatestDialog())
        controle.pause().resume()
        val segunda = ShadowDialog.getLatestDialog() as AlertDialog
        assertNotSame(primeira, segunda)

        segunda.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("market://details?id=com.midatec.whatsappstickers", shadowOf(activity).nextStartedActivity.dataString)
        // The positive answer is stored in a text file in filesDir named after the app's package.
        assertTrue(File(activity.filesDir, "com.midatec.whatsappstickers.txt").readText().contains("salvo"))
        controle.pause().resume()
        // After the answer is saved, a resume shows no new prompt and the old one stays closed.
        assertSame(segunda, ShadowDialog.getLatestDialog())
        assertFalse(segunda.isShowing)
    }
}
