/*
 * A pack's fields as served in the metadata row. Its sticker list is set after construction,
 * through the field or setStickers.
 */
package com.midatec.whatsappstickers.whatsapp_api

class StickerPack(
    val identifier: String,
    val name: String,
    val publisher: String,
    var trayImageFile: String,
    val publisherEmail: String,
    val publisherWebsite: String,
    val privacyPolicyWebsite: String,
    val licenseAgreementWebsite: String
) {
    @JvmField
    var stickers: List<Sticker> = ArrayList()

    fun setStickers(stickers: List<Sticker>) {
        this.stickers = stickers
    }
}
