/*
 * Tests the app's sticker content provider and its handling of WhatsApp, under Robolectric. A pack
 * is inserted through the provider, then read back by metadata, sticker list, asset and MIME type
 * queries. Two tests go through `Anfitriao`, which installs the `WhatsApp` stub: one follows the
 * whitelist check before and after the stub adds a pack, and the other follows the error dialog
 * shown when the stub refuses a pack.
 */
package com.midatec.whatsappstickers

import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.gson.Gson
import com.midatec.whatsappstickers.constants.Constants
import com.midatec.whatsappstickers.whatsapp_api.Sticker
import com.midatec.whatsappstickers.whatsapp_api.StickerContentProvider
import com.midatec.whatsappstickers.whatsapp_api.StickerPack
import com.midatec.whatsappstickers.whatsapp_api.WhitelistCheck
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WhatsAppApiTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own `Anfitriao`.
     */
    private val anfitriao = Anfitriao()
    private val resolver = RuntimeEnvironment.getApplication().contentResolver

    /**
     * Stops `anfitriao.servidor` after every test.
     */
    @After
    fun parar() = anfitriao.servidor.parar()

    /**
     * Builds a path under the provider's authority, e.g. "metadata/teste" or
     * "stickers_asset/teste/b.webp".
     */
    private fun uri(caminho: String) = Uri.withAppendedPath(StickerContentProvider.AUTHORITY_URI, caminho)

    /** A pack with two stickers and its tray icon, inserted as MainActivity inserts it. */
    private fun inserirPacote() {
        val pasta = File(Constants.STICKERS_DIRECTORY_PATH + "teste")
        pasta.mkdirs()
        // Each file holds its own name as text, so reading "b.webp" back gives "b.webp".
        // "fora.webp" sits in the folder but is left out of the pack.
        listOf("a.webp", "b.webp", "tray.png", "fora.webp").forEach { File(pasta, it).writeText(it) }
        val pacote = StickerPack("teste", "Teste", "Autor", "tray.png", "", "", "", "")
        // Only "a.webp" carries an emoji; "b.webp" has an empty list.
        pacote.setStickers(listOf(Sticker("a.webp", listOf("😀")), Sticker("b.webp", ArrayList())))
        // The pack goes in as Gson JSON under the key "stickerPack", posted to the authority root.
        resolver.insert(StickerContentProvider.AUTHORITY_URI, ContentValues().apply { put("stickerPack", Gson().toJson(pacote)) })
    }

    @Test
    fun provedorServeOPacoteInserido() {
        inserirPacote()
        resolver.query(uri("metadata"), null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("teste", it.getString(it.getColumnIndexOrThrow("sticker_pack_identifier")))
            assertEquals("Teste", it.getString(it.getColumnIndexOrThrow("sticker_pack_name")))
            assertEquals("tray.png", it.getString(it.getColumnIndexOrThrow("sticker_pack_icon")))
        }
        // An identifier that was never inserted gives an empty cursor, not null.
        resolver.query(uri("metadata/outro"), null, null, null, null)!!.use { assertEquals(0, it.count) }
        resolver.query(uri("stickers/teste"), null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("a.webp", it.getString(it.getColumnIndexOrThrow("sticker_file_name")))
            assertEquals("😀", it.getString(it.getColumnIndexOrThrow("sticker_emoji")))
            // Two rows, one per listed sticker; "fora.webp" is not counted.
            assertEquals(2, it.count)
        }
        assertEquals("b.webp", resolver.openAssetFileDescriptor(uri("stickers_asset/teste/b.webp"), "r")!!.createInputStream().use { it.reader().readText() })
        assertEquals("image/png", resolver.getType(uri("stickers_asset/teste/tray.png")))
        // Item MIME type built from the provider authority plus ".metadata".
        assertEquals("vnd.android.cursor.item/vnd.${BuildConfig.CONTENT_PROVIDER_AUTHORITY}.metadata", resolver.getType(uri("metadata/teste")))
        // A file of the pack's folder that the pack does not list is not served.
        assertNull(resolver.openAssetFileDescriptor(uri("stickers_asset/teste/fora.webp"), "r"))
    }

    @Test
    fun whitelistSoQuandoOWhatsAppTemOPacote() {
        val contexto = RuntimeEnvironment.getApplication()
        inserirPacote()
        // Before the `WhatsApp` stub is installed, the check must answer false.
        assertFalse(WhitelistCheck.isWhitelisted(contexto, "teste"))
        val whatsapp = anfitriao.instalarWhatsApp()
        // Installing the stub alone does not whitelist the pack; it must be added first.
        assertFalse(WhitelistCheck.isWhitelisted(contexto, "teste"))
        // These are the two extras the stub reads to find the pack.
        val pedido = Intent().putExtra("sticker_pack_id", "teste").putExtra("sticker_pack_authority", BuildConfig.CONTENT_PROVIDER_AUTHORITY)
        // Null means the stub read the metadata, the stickers and every file without error and
        // recorded the pack.
        assertNull(whatsapp.adicionar(pedido))
        assertTrue(WhitelistCheck.isWhitelisted(contexto, "teste"))
    }

    @Test
    fun pacoteRecusadoPeloWhatsAppAvisaOUsuario() {
        val whatsapp = anfitriao.instalarWhatsApp()
        // "nenhum" was never inserted, so the stub's metadata query finds no row.
        val intent = Intent().putExtra(StickerPackDetailsActivity.EXTRA_STICKER_PACK_ID, "nenhum")
            .putExtra(StickerPackDetailsActivity.EXTRA_STICKER_PACK_AUTHORITY, BuildConfig.CONTENT_PROVIDER_AUTHORITY)
            .putExtra(StickerPackDetailsActivity.EXTRA_STICKER_PACK_NAME, "Nenhum")
        // `setup()` drives the activity through create, start and resume before the click.
        val activity = Robolectric.buildActivity(StickerPackDetailsActivity::class.java, intent).setup().get()
        activity.findViewById<TextView>(R.id.adicionar).performClick()
        anfitriao.entregar(activity, whatsapp)
        anfitriao.esperar { ShadowDialog.getLatestDialog() is AlertDialog }
        val mensagem = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        // The stub's refusal "pack not found: nenhum" is expected after the app's error text and
        // ": ".
        assertTrue(mensagem, mensagem.startsWith(activity.getString(R.string.erro_adicionar) + ": pack not found"))
        // A refused pack must stay off the whitelist.
        assertFalse(WhitelistCheck.isWhitelisted(activity, "nenhum"))
    }
}
