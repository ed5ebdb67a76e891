/*
 * Asks WhatsApp to enable a pack and reports a refusal in a dialog. addStickerPackToWhatsApp
 * starts the enable intent for a result under ADD_PACK; both a cancelled result in
 * onActivityResult and a missing WhatsApp app lead to avisarNaoAdicionado.
 */
package com.midatec.whatsappstickers.whatsapp_api

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.midatec.whatsappstickers.BuildConfig
import com.midatec.whatsappstickers.R
import com.midatec.whatsappstickers.StickerPackDetailsActivity

abstract class AddStickerPackActivity : AppCompatActivity() {

    fun addStickerPackToWhatsApp(identifier: String, stickerPackName: String) {
        val intent = Intent("com.whatsapp.intent.action.ENABLE_STICKER_PACK")
        intent.putExtra(StickerPackDetailsActivity.EXTRA_STICKER_PACK_ID, identifier)
        // The authority is this app's provider constant, whatever authority the calling screen
        // read from.
        intent.putExtra(StickerPackDetailsActivity.EXTRA_STICKER_PACK_AUTHORITY, BuildConfig.CONTENT_PROVIDER_AUTHORITY)
        intent.putExtra(StickerPackDetailsActivity.EXTRA_STICKER_PACK_NAME, stickerPackName)
        try {
            startActivityForResult(intent, ADD_PACK)
        } catch (e: ActivityNotFoundException) {
            avisarNaoAdicionado(null)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a cancel under ADD_PACK counts as a refusal; RESULT_OK and other request codes show
        // nothing.
        if (requestCode == ADD_PACK && resultCode == Activity.RESULT_CANCELED) {
            avisarNaoAdicionado(data?.getStringExtra("validation_error"))
        }
    }

    // The add may be asked from a background thread, so the dialog is shown on the main thread.
    private fun avisarNaoAdicionado(motivo: String?) = runOnUiThread {
        // With reason x the message is the error string followed by ": x"; without a reason it is
        // the error string alone.
        AlertDialog.Builder(this).setMessage(getString(R.string.erro_adicionar) + (motivo?.let { ": $it" } ?: ""))
            .setPositiveButton("Ok", null).show()
    }

    companion object {
        const val ADD_PACK = 200
    }
}
