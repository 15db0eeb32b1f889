/*
 * Turns a color into a six-digit hex string, taking it either from a color resource or from a raw
 * int. All three methods mask off the alpha byte, so 0x80FF8000 becomes "#ff8000", and digits are
 * lowercase and zero-padded.
 */
package com.lantavo.spark.dpweb.utils

import android.content.Context
import androidx.core.content.ContextCompat

object ColorUtils {
    fun getHexColorString(context: Context, colorRes: Int): String {
        val color = ContextCompat.getColor(context, colorRes) // 获取颜色的ARGB值
        val hexColor = color and 0xffffff // 仅保留RGB部分
        return String.format("#%06x", hexColor) // 格式化为6位16进制字符串
    }

    fun toHexString(color: Int, includePrefix: Boolean = true): String {
        val hexColor = Integer.toHexString(color and 0xffffff) // 仅保留RGB部分
        // Padding keeps leading zeros that toHexString drops: 0x0000FF gives "ff", which becomes
        // "0000ff".
        return if (includePrefix) {
            "#${hexColor.padStart(6, '0')}" // 添加前缀"#"
        } else {
            hexColor.padStart(6, '0') // 不添加前缀
        }
    }

    fun toHexColorNoAlpha(color: Int): String {
        return String.format("#%06x", color and 0xFFFFFF)
    }
}
