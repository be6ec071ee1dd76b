/*
 * Checks whether a day string is today or tomorrow by formatting both sides with the same pattern,
 * so that only the calendar day is compared.
 */
package com.valtabex.android.common.utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * 判断 "yyyy-MM-dd" 日期是否今天 / 明天
 */
object DayUtils {

    @JvmStatic
    fun IsToday(day: String): Boolean = isDaysFromToday(day, 0)

    @JvmStatic
    fun IsTomorrowday(day: String): Boolean = isDaysFromToday(day, 1)

    private fun isDaysFromToday(day: String, offset: Int): Boolean {
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
        return try {
            // Adding to DAY_OF_YEAR rolls over months and years, so an offset of 1 on the last day
            // of a year gives the first day of the next year.
            val target = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, offset) }
            // Reformatting the parsed value normalizes lenient input, such as month 13 rolling
            // into the next year, before the strings are compared.
            format.format(format.parse(day.trim())!!) == format.format(target.time)
        } catch (e: ParseException) {
            // Text that cannot be parsed counts as neither today nor tomorrow.
            false
        }
    }
}
