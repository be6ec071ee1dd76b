// Stand-in for AndroidAutoSize's UnitsManager: only what this app calls.
package me.jessyan.autosize.unit

/**
 * Only stores the three flags; AndroidAutoSize's UnitsManager also keeps a design size in
 * subunits, which this stub lacks.
 */
class UnitsManager {
    var isSupportDP = true
        private set
    var isSupportSP = true
        private set
    var supportSubunits = Subunits.NONE
        private set

    fun setSupportDP(support: Boolean) = apply { isSupportDP = support }

    fun setSupportSP(support: Boolean) = apply { isSupportSP = support }

    fun setSupportSubunits(subunits: Subunits) = apply { supportSubunits = subunits }
}
