// Stand-in for FlycoTabLayout's OnTabSelectListener: only what this app calls.
package com.flyco.tablayout.listener

interface OnTabSelectListener {
    fun onTabSelect(position: Int)
    fun onTabReselect(position: Int)
}
