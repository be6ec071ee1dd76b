/*
 * Checks Arith's money helpers with exact equality (delta 0.0). Sums, differences, products and
 * quotients come out rounded to two places half up, scale2 formats with two decimals, and div
 * refuses a negative scale.
 */
package com.valtabex.android.farmersmarket

import com.valtabex.android.common.utils.Arith
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** Money arithmetic. */
class ArithTest {
    @Test
    fun moneySumsComeOutExactAndRoundHalfUpToTwoPlaces() {
        // As doubles, 0.1 + 0.2 is 0.30000000000000004, so an exact 0.3 shows the result is
        // rounded rather than plain double addition.
        assertEquals(0.3, Arith.add(0.1, 0.2), 0.0)
        assertEquals(0.58, Arith.sub(1.0, 0.42), 0.0)
        assertEquals(0.3, Arith.mul(0.1, 3), 0.0)
        // 19.99 × 3 gives exactly 59.97.
        assertEquals(59.97, Arith.mul(19.99, 3.0), 0.0)
        assertEquals(3.33, Arith.div(10.0, 3.0, 2), 0.0)
        assertEquals("12.50", Arith.scale2(12.5))
        // Two places, half up (away from zero), on values a double holds exactly; div keeps the scale asked for.
        assertEquals(1.13, Arith.add(1.0, 0.125), 0.0)
        assertEquals(-1.13, Arith.sub(0.0, 1.125), 0.0)
        // 0.75 × 0.5 = 0.375, which rounds half up to 0.38.
        assertEquals(0.38, Arith.mul(0.75, 0.5), 0.0)
        assertEquals(0.67, Arith.div(2.0, 3.0, 2), 0.0)
        assertEquals(0.667, Arith.div(2.0, 3.0, 3), 0.0)
        assertEquals("1.13", Arith.scale2(1.125))
    }

    @Test
    fun aNegativeScaleIsRefusedWithItsMessage() {
        // The exception type is IllegalAccessException, and its message is checked as well.
        assertEquals("精确度不能小于0", assertThrows(IllegalAccessException::class.java) { Arith.div(1.0, 3.0, -1) }.message)
    }
}
