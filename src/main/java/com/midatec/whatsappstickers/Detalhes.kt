/*
 * An empty activity that keeps a reference to itself as its context.
 */
package com.midatec.whatsappstickers

import android.content.Context
import androidx.appcompat.app.AppCompatActivity

class Detalhes : AppCompatActivity() {
    var cn: Context = this
}
