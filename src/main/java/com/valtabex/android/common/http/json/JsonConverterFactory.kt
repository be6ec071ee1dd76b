/*
 * Plugs Gson into Retrofit. For each declared body type and return type, the Gson adapter is
 * looked up once, when Retrofit asks for the converter, and every call then reuses it. Instances
 * come only from create, because the constructor is private.
 */
package com.valtabex.android.common.http.json

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.reflect.TypeToken
import com.valtabex.android.common.gson.DateDeserializer
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import java.lang.reflect.Type
import java.util.Date

/**
 * Retrofit 转换器: 请求体和响应体均为 JSON (日期同 DateDeserializer)
 */
class JsonConverterFactory private constructor(private val gson: Gson) : Converter.Factory() {

    override fun responseBodyConverter(type: Type, annotations: Array<Annotation>, retrofit: Retrofit): Converter<ResponseBody, *> {
        val adapter = gson.getAdapter(TypeToken.get(type))
        // use closes the response body after it is read, even when fromJson throws.
        return Converter<ResponseBody, Any> { body -> body.use { adapter.fromJson(it.charStream()) } }
    }

    override fun requestBodyConverter(type: Type, parameterAnnotations: Array<Annotation>, methodAnnotations: Array<Annotation>, retrofit: Retrofit): Converter<*, RequestBody> {
        val adapter = gson.getAdapter(TypeToken.get(type))
        // The adapter is looked up for the declared parameter type, and Retrofit passes only
        // values of that type, which is why the cast to TypeAdapter<Any> holds.
        @Suppress("UNCHECKED_CAST")
        return Converter<Any, RequestBody> { value ->
            RequestBody.create(MediaType.parse("application/json; charset=utf-8"), (adapter as TypeAdapter<Any>).toJson(value))
        }
    }

    companion object {
        /**
         * Only the Date deserializer is registered, so dates are read in the backend's format but
         * are written by Gson's default Date serialization.
         */
        @JvmStatic
        fun create() = JsonConverterFactory(GsonBuilder().registerTypeAdapter(Date::class.java, DateDeserializer()).create())
    }
}
