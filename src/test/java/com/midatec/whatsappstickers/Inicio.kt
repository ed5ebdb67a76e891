package com.midatec.whatsappstickers

import androidx.appcompat.widget.Toolbar
import com.google.android.material.tabs.TabLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: opens the app in Robolectric, with the pack server and WhatsApp stand-ins in place, and
 * prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class Inicio {
    @Test
    fun iniciar() {
        val anfitriao = Anfitriao()
        anfitriao.instalarWhatsApp()
        val activity = anfitriao.abrir().get()
        println("Título: " + activity.findViewById<Toolbar>(R.id.toolbar).title)
        val abas = activity.findViewById<TabLayout>(R.id.tabs)
        println("Abas: " + (0 until abas.tabCount).map { abas.getTabAt(it)!!.text })
        anfitriao.linhas(activity, 0).forEach { println("- " + anfitriao.descrever(it)) }
        anfitriao.servidor.parar()
    }
}
