/*
 * A lenient Gson adapter for String fields. It accepts any JSON value and turns it into text, so
 * the server can send numbers, booleans, objects or arrays where a string is expected. Null stays
 * null both ways. Writing is plain, so these values come back out as strings.
 */
package com.lantavo.spark.dpweb.utils

import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class FlexibleStringAdapter : TypeAdapter<String?>() {

    override fun write(out: JsonWriter, value: String?) {
        // A null value is written as JSON null, not as the text "null".
        out.value(value)
    }

    override fun read(reader: JsonReader): String? {
        return when (reader.peek()) {
            JsonToken.STRING -> reader.nextString()
            JsonToken.NUMBER -> {
                // 尝试转换数字为更合理的字符串格式
                val numberStr = reader.nextString()
                // 含小数点时按 Double 重新格式化
                if (numberStr.contains('.')) {
                    // For example, "1.50" becomes 1.5 and then "1.5", while "100" and "1e5" have
                    // no dot and pass through unchanged.
                    numberStr.toDouble().toString()
                } else {
                    numberStr
                }
            }
            JsonToken.BOOLEAN -> reader.nextBoolean().toString()
            JsonToken.NULL -> {
                reader.nextNull()
                null
            }
            JsonToken.BEGIN_OBJECT -> {
                // 如果当前值是一个 JSON 对象，读取整个对象并返回为 JSON 字符串
                val jsonObject = JsonParser.parseReader(reader).asJsonObject
                jsonObject.toString()
            }
            JsonToken.BEGIN_ARRAY -> {
                // 如果当前值是一个 JSON 数组，读取整个数组并返回为 JSON 字符串
                val jsonArray = JsonParser.parseReader(reader).asJsonArray
                jsonArray.toString()
            }
            else -> throw JsonParseException("无法处理的 JSON 类型: ${reader.peek()}")
        }
    }
}
