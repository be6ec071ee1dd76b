// Stand-in for Anko's support-v4 Fragment helpers: only what this app calls.
package org.jetbrains.anko.support.v4

import android.app.Activity
import android.support.v4.app.Fragment
import android.widget.Toast
import org.jetbrains.anko.intentOf

inline fun <reified T : Activity> Fragment.startActivity(vararg params: Pair<String, Any?>) =
    startActivity(intentOf(requireActivity(), T::class.java, params))

fun Fragment.toast(message: CharSequence?): Toast =
    Toast.makeText(requireActivity(), message, Toast.LENGTH_SHORT).apply { show() }

/** Runs [init] on this fragment at once, the way a UI block builds its views. */
fun <T : Fragment> T.UI(init: T.() -> Unit): T = apply(init)
