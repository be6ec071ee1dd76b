/*
 * Turns a JSON value into a Date for Gson; JSON null and blank strings both become null instead of
 * an error.
 */
package com.valtabex.android.common.gson

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 日期解析: 后台的 "yyyy-MM-dd HH:mm:ss"
 */
class DateDeserializer : JsonDeserializer<Date> {
    override fun deserialize(json: JsonElement, typeOfT: Type?, context: JsonDeserializationContext?): Date? {
        if (json.isJsonNull) return null
        val text = json.asString.trim()
        if (text.isEmpty()) return null
        try {
            // A new format is created on each call, so no SimpleDateFormat is shared across
            // threads. Parsing is lenient by default and reads only a leading match, so any text
            // after the seconds is accepted.
            return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(text)
        } catch (e: ParseException) {
        }
        // Reached only when parsing fails, for example when the text uses slashes instead of
        // dashes. Gson then reports the whole response as failing to parse.
        throw JsonParseException("日期格式错误: $text")
    }
}
