// Stand-in for AndroidAutoSize's Subunits: only what this app calls.
package me.jessyan.autosize.unit

/** The unit (besides dp/sp) whose size follows the design width: one design pixel per unit. */
enum class Subunits {
    NONE, MM
}
