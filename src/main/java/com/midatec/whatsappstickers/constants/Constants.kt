package com.midatec.whatsappstickers.constants

import android.os.Environment

object Constants {
    // One folder per pack, in this app's own folder on external storage.
    val STICKERS_DIRECTORY_PATH: String
        get() = Environment.getExternalStorageDirectory().absolutePath + "/Android/data/com.midatec.whatsappstickers/stickers/"
}
