/*
 * Stores a URL path template as integer codes, each a character shifted up by SHIFT, and turns it
 * back into text by subtracting the shift. buildConfigUrl joins a base address, given a trailing
 * slash if needed, to that decoded template once the client id has been put in place of %s.
 * encodeToCodes applies the same shift in reverse, to produce arrays in this form.
 */
package com.lantavo.spark.dpweb.web.utils

object PathSecrets {

    /** 约定：每个字符码点 +3 */
    private const val SHIFT = 3

    /**
     * 配置URL模板（已编码）
     * 解码后包含一个待格式化参数：%s
     */
    private val CONFIG_TPL: IntArray = intArrayOf(
        118,116,120,100,117,104,50,121,52,50,106,111,114,101,100,111,50,40,118,50,102,114,113,105,108,106
    )

    /**
     * Each code minus SHIFT becomes one char, in order, so the string is as long as the array.
     */
    private fun decode(codes: IntArray): String =
        String(CharArray(codes.size) { (codes[it] - SHIFT).toChar() })

    fun encodeToCodes(input: String): IntArray {
        val codes = IntArray(input.length)
        for (i in input.indices) {
            // 将明文字符码点 +SHIFT，得到配置数组
            codes[i] = input[i].code + SHIFT
        }
        return codes
    }

    /* ====== 对外提供的访问方法 ====== */

    /** 配置URL模板（含 %s） */
    fun configPath(): String = decode(CONFIG_TPL)

    /**
     * 便捷构造：
     * @param base 基础地址，例如 "https://xxxx/"
     * @param clientId 用于格式化模板中的 %s
     */
    fun buildConfigUrl(base: String, clientId: String): String {
        // Adds a slash only when one is missing, so "a" and "a/" both become "a/".
        val b = if (base.endsWith("/")) base else "$base/"
        val tpl = configPath()
        // Every %s in the template is replaced, and clientId is inserted as is.
        val path = tpl.replace("%s", clientId)
        return b + path
    }

}
