/*
 * Holds the tabs' fragments and titles in two lists filled by addFrag, which the pager reads by
 * position for the page, the page count and the tab title.
 */
package com.midatec.whatsappstickers

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * The tabs' adapter: with apenasAtual only the current fragment is resumed, else the default
 * behaviour stays.
 */
class ViewPagerAdapter(manager: FragmentManager, apenasAtual: Boolean) : FragmentPagerAdapter(
    manager, if (apenasAtual) BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT else BEHAVIOR_SET_USER_VISIBLE_HINT
) {
    private val fragments = ArrayList<Fragment>()
    private val titulos = ArrayList<String>()

    /**
     * Both lists grow together, so one position indexes a fragment and its title alike.
     */
    fun addFrag(fragment: Fragment, title: String) {
        fragments.add(fragment)
        titulos.add(title)
    }

    override fun getItem(position: Int) = fragments[position]

    override fun getCount() = fragments.size

    override fun getPageTitle(position: Int): CharSequence = titulos[position]
}
