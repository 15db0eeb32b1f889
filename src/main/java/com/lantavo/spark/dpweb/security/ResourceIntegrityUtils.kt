/*
 * Checks packaged assets against a JSON manifest of expected SHA-256 digests.
 * verifyModuleResources loads the manifest, hashes each listed asset through computeAssetSha256,
 * toSha256 and bytesToHex, and compares each pair without regard to case. Read and parse failures
 * become null: a missing manifest then counts as a pass, while an unreadable asset counts as a
 * mismatch.
 */
package com.lantavo.spark.dpweb.security

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.InputStream
import java.security.MessageDigest

object ResourceIntegrityUtils {
    private const val DIGESTS_FILE = "miniApp_resource_digests.json"

    /**
     * 验证assets目录的完整性：
     * - 读取assets/miniApp_resource_digests.json（entry -> sha256）。
     * - 与实际文件内容计算SHA-256比对（忽略大小写），全部一致返回true，否则false。
     * - 清单缺失或为空时返回true，期望值为空的条目跳过。
     */
    @JvmStatic
    fun verifyModuleResources(context: Context?): Boolean {
        if (context == null) return true
        val digests = loadExpectedDigests(context) ?: return true
        if (digests.isEmpty()) return true
        // all stops at the first mismatch. An asset that cannot be opened gives a null actual
        // value, which never equals a non-blank expected value, so that entry fails.
        return digests.all { (entry, expected) ->
            if (expected.isNullOrBlank()) return@all true
            val actual = computeAssetSha256(context, entry)
            expected.equals(actual, ignoreCase = true)
        }
    }

    /** 计算assets中某文件的SHA-256大写十六进制；失败返回null */
    @JvmStatic
    fun computeAssetSha256(context: Context, assetPath: String): String? {
        return try {
            context.assets.open(assetPath).use { input -> toSha256(input) }
        } catch (_: Throwable) {
            null
        }
    }

    private fun toSha256(input: InputStream): String {
        val md = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(8 * 1024)
        while (true) {
            val r = input.read(buf)
            if (r <= 0) break
            md.update(buf, 0, r)
        }
        val bs = md.digest()
        return bytesToHex(bs)
    }

    private fun bytesToHex(bytes: ByteArray): String {
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            // Masking with 0xFF turns a signed byte such as -1 into 255, so both nibbles are 15
            // and the output is FF.
            val v = b.toInt() and 0xFF
            sb.append("0123456789ABCDEF"[v ushr 4])
            sb.append("0123456789ABCDEF"[v and 0x0F])
        }
        return sb.toString()
    }

    private fun loadExpectedDigests(context: Context): Map<String, String?>? {
        return try {
            context.assets.open(DIGESTS_FILE).use { isr ->
                val json = isr.reader().buffered().readText()
                val type = object : TypeToken<Map<String, String?>>() {}.type
                // A JSON null value becomes a null map entry. A document that is just the literal
                // null makes fromJson return null, which the caller treats like a missing
                // manifest.
                Gson().fromJson<Map<String, String?>>(json, type)
            }
        } catch (_: Throwable) {
            null
        }
    }
}
