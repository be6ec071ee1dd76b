/*
 * Adapts a title and two icon resource ids to the tab layout library's CustomTabEntity, which
 * supplies one tab of its tab bar.
 */
package com.valtabex.android.common.entity

import com.flyco.tablayout.listener.CustomTabEntity

class TabEntity(val title: String, val selectedIcon: Int, val unSelectedIcon: Int) : CustomTabEntity {
    override fun getTabTitle(): String = title

    override fun getTabSelectedIcon(): Int = selectedIcon

    override fun getTabUnselectedIcon(): Int = unSelectedIcon
}
