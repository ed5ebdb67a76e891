/*
 * Robolectric tests of downloading a pack from a list row. Each test builds a fresh Anfitriao,
 * which starts the pack server and registers the providers, and the server is stopped afterwards.
 * The tests tap a row's download button and run the main looper until WhatsApp is asked or the
 * error dialog shows. They then check the saved JSON, the files on disk, the provider's answers
 * and the row's buttons.
 */
package com.midatec.whatsappstickers

import android.content.DialogInterface
import android.net.Uri
import android.view.View
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.midatec.whatsappstickers.constants.Constants
import com.midatec.whatsappstickers.utils.StickerPacksManager
import com.midatec.whatsappstickers.whatsapp_api.StickerContentProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class BaixarTest {
    private val anfitriao = Anfitriao()

    /**
     * Runs after every test, passed or failed, to stop that test's server.
     */
    @After
    fun parar() = anfitriao.servidor.parar()

    /** Waits until the download's error dialog shows, after its retries. */
    private fun esperarErro(activity: MainActivity) {
        // The dialog is matched by its message text, so a dialog with another message doesn't end
        // the wait.
        val mensagem = activity.getString(R.string.erro_baixar)
        anfitriao.esperar {
            val dialogo = ShadowDialog.getLatestDialog()
            dialogo is AlertDialog && dialogo.isShowing && dialogo.findViewById<TextView>(android.R.id.message)?.text == mensagem
        }
    }

    @Test
    fun baixaSalvaServeEPedeAoWhatsApp() {
        // Installing WhatsApp first lets entregar hand it the request later.
        val whatsapp = anfitriao.instalarWhatsApp()
        val controle = anfitriao.abrir()
        val activity = controle.get()
        anfitriao.baixar(activity, "Gatos fofos")

        val pasta = File(Constants.STICKERS_DIRECTORY_PATH + "gatos")
        val pacote = StickerPacksManager.getStickerPacks(activity).single { it.identifier == "gatos" }
        // Five .webp names are expected; they are sorted because the saved order isn't checked.
        assertEquals(listOf("1.webp", "2.webp", "3.webp", "4.webp", "5.webp"), pacote.stickers.map { it.imageFileName }.sorted())
        // length() > 0 checks that each file exists and isn't empty, since a missing file has
        // length 0.
        assertTrue(pacote.stickers.all { File(pasta, it.imageFileName).length() > 0 })
        assertTrue(File(pasta, pacote.trayImageFile).length() > 0)
        // Querying stickers/gatos through the app's resolver shows that the provider sees the
        // saved pack without any insert.
        activity.contentResolver.query(Uri.withAppendedPath(StickerContentProvider.AUTHORITY_URI, "stickers/gatos"), null, null, null, null)!!
            .use { assertEquals(5, it.count) }

        // Passes the started intent to WhatsApp and returns its answer as the activity result,
        // RESULT_OK when it reports no error.
        anfitriao.entregar(activity, whatsapp)
        // A pause and resume, as on return from WhatsApp, comes before the row is read again.
        controle.pause().resume()
        val card = anfitriao.linha(activity, 0, "Gatos fofos")
        assertEquals(View.VISIBLE, card.findViewById<LinearLayout>(R.id.ladicionado).visibility)
        assertEquals(View.GONE, card.findViewById<LinearLayout>(R.id.lbaixar).visibility)
        // The same row, bound again to a pack not yet added, shows its download button.
        val lista = anfitriao.lista(activity, 0)
        (lista.adapter as OneFragment.PhotoAdapter).bindViewHolder(lista.getChildViewHolder(card) as OneFragment.PhotoViewHolder, 0)
        assertEquals(View.VISIBLE, card.findViewById<LinearLayout>(R.id.lbaixar).visibility)
    }

    @Test
    fun pacoteSalvoVaiDiretoAoWhatsApp() {
        val controle = anfitriao.abrir()
        val activity = controle.get()
        anfitriao.baixar(activity, "Cachorros")
        // Consumes the request that followed the download, so the next read gets only the second
        // tap's request.
        shadowOf(activity).nextStartedActivityForResult // the request that follows the download
        // Its converter is off, so the images are kept as they are.
        assertEquals(listOf("1.png", "2.png", "3.png"),
            StickerPacksManager.getStickerPacks(activity).single().stickers.map { it.imageFileName }.sorted())

        // With the server stopped, the second tap can only work from the saved pack.
        anfitriao.servidor.parar()
        anfitriao.linha(activity, 0, "Cachorros").findViewById<View>(R.id.tbaixar).performClick()
        val pedido = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("cachorros", pedido.getStringExtra(StickerPackDetailsActivity.EXTRA_STICKER_PACK_ID))

        // Without WhatsApp the card keeps its button, now reading "adicionar".
        controle.pause().resume()
        val card = anfitriao.linha(activity, 0, "Cachorros")
        assertEquals(View.VISIBLE, card.findViewById<LinearLayout>(R.id.lbaixar).visibility)
        assertEquals("adicionar", card.findViewById<TextView>(R.id.tbaixar).text)
    }

    @Test
    fun downloadQueFalhaMostraErro() {
        val activity = anfitriao.abrir().get()
        val botao = anfitriao.linha(activity, 0, "Gatos fofos").findViewById<View>(R.id.tbaixar)
        // The row's button carries the pack JSON as its tag, so editing it changes what the next
        // tap downloads.
        val pacote = botao.tag as JSONObject
        // A zip at an address where nothing listens, then one that the server doesn't have.
        val porta = ServerSocket(0).use { it.localPort }
        // The first pair points at the port just freed, where the connection fails; the second
        // keeps the server but asks for a zip it lacks.
        for ((referencia, zip) in listOf("http://127.0.0.1:$porta/" to "gatos.zip", pacote.getString("referencia") to "nada.zip")) {
            pacote.put("referencia", referencia).put("zip", zip)
            botao.performClick()
            esperarErro(activity)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // esperar with a condition that is already true runs the looper one step, so the
            // dismissal takes effect.
            anfitriao.esperar { true }
            assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
        }
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun identificadorForaDaPastaERecusado() {
        val activity = anfitriao.abrir().get()
        val botao = anfitriao.linha(activity, 0, "Gatos fofos").findViewById<View>(R.id.tbaixar)
        (botao.tag as JSONObject).put("identifier", "../x")
        botao.performClick()
        esperarErro(activity)
        // Neither a folder outside the stickers directory nor a leftover zip in filesDir may
        // remain.
        assertFalse(File(Constants.STICKERS_DIRECTORY_PATH + "../x").exists())
        assertFalse(File(activity.filesDir, "zip.zip").exists())
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun detalhesDoPacoteBaixado() {
        val activity = anfitriao.abrir().get()
        anfitriao.baixar(activity, "Gatos fofos")
        shadowOf(activity).nextStartedActivityForResult
        anfitriao.linha(activity, 0, "Gatos fofos").performClick()
        // Tapping a downloaded row starts the details screen for a result, and that intent is
        // reused to build the screen.
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        val detalhes = Robolectric.buildActivity(StickerPackDetailsActivity::class.java, intent).setup().get()
        assertEquals("Gatos fofos", detalhes.findViewById<TextView>(R.id.nome).text)
        assertEquals(5, detalhes.findViewById<GridLayout>(R.id.imagens).childCount)
        detalhes.findViewById<View>(R.id.adicionar).performClick()
        val pedido = shadowOf(detalhes).nextStartedActivityForResult.intent
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", pedido.action)
        assertEquals("gatos", pedido.getStringExtra(StickerPackDetailsActivity.EXTRA_STICKER_PACK_ID))
    }
}
