/*
 * Reads long values leniently for the shared Gson in JsonUtil. JSON null and blank or non-numeric
 * strings become 0, and numeric strings are parsed, so "42" gives 42 and "abc" gives 0. Numbers go
 * through nextLong, and tokens other than null, number or string raise IOException. Writing emits
 * the value as a plain number.
 */
package com.lantavo.spark.dpweb.utils

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.io.IOException

class LongTypeAdapter: TypeAdapter<Long>() {
    @Throws(IOException::class)
    override fun write(out: JsonWriter, value: Long) {
        out.value(value)
    }



    @Throws(IOException::class)
    override fun read(reader: JsonReader): Long? {
        val token: JsonToken = reader.peek()
        when (token) {
            JsonToken.NULL -> {
                reader.nextNull()
                return 0L
            }

            JsonToken.NUMBER -> return reader.nextLong()
            JsonToken.STRING -> {
                val value: String? = reader.nextString()
                return if (value.isNullOrBlank())  0L else {
                    try {
                        value.toLong()
                    } catch (e: NumberFormatException) {
                        // 根据业务需求选择返回null或0，或者抛出异常
                        0L
                    }
                }
            }

            else -> throw IOException("Expected NUMBER or STRING, but got $token")
        }
    }
}
