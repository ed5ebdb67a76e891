/*
 * One sticker's file name in its pack folder, and its emojis.
 */
package com.midatec.whatsappstickers.whatsapp_api

class Sticker(val imageFileName: String, val emojis: List<String>)
