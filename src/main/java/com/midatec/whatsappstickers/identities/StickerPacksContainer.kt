/*
 * Holds the store links and a mutable copy of the packs, the shape Gson reads and writes as the
 * saved JSON.
 */
package com.midatec.whatsappstickers.identities

import com.midatec.whatsappstickers.whatsapp_api.StickerPack

class StickerPacksContainer(val androidPlayStoreLink: String, val iosAppStoreLink: String, stickerPacks: List<StickerPack>) {
    val stickerPacks = ArrayList(stickerPacks)

    fun addStickerPack(stickerPack: StickerPack) {
        stickerPacks.add(stickerPack)
    }
}
