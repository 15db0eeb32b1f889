/*
 * Computes an uppercase hex SHA-256 fingerprint of the app's first signing certificate, picking
 * the signing API by Android version. It returns null when no signer is found or any step throws.
 */
package com.lantavo.spark.dpweb.security

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.security.MessageDigest

/**
 * 签名工具
 * - getAppCertSha256：获取当前 App 返回的第一个签名证书的 SHA-256（大写十六进制）
 *
 * Java 调用：
 *  String sha256 = com.lantavo.spark.dpweb.security.SignatureUtils.getAppCertSha256(context);
 */
object SignatureUtils {

    @JvmStatic
    fun getAppCertSha256(context: Context): String? {
        return try {
            val pm = context.packageManager
            val pkg = context.packageName

            // From API 28 (P) the signers come from signingInfo.apkContentsSigners, and older
            // versions read the deprecated signatures array. A null at any point in either chain
            // becomes an empty array.
            val sigBytesList: Array<ByteArray> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val pi: PackageInfo = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES)
                pi.signingInfo?.apkContentsSigners?.map { it.toByteArray() }?.toTypedArray() ?: emptyArray()
            } else {
                @Suppress("DEPRECATION")
                val pi: PackageInfo = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES)
                @Suppress("DEPRECATION")
                pi.signatures?.map { it.toByteArray() }?.toTypedArray() ?: emptyArray()
            }

            if (sigBytesList.isEmpty()) return null

            // 使用第一个签名
            val md = MessageDigest.getInstance("SHA-256")
            md.update(sigBytesList[0])
            val digest = md.digest()

            toHex(digest)
        } catch (e: Throwable) {
            // Any Throwable, such as a missing package or an unavailable algorithm, is turned into
            // null, so callers must handle null as well as an empty signer list.
            null
        }
    }

    // 大写十六进制
    private fun toHex(bytes: ByteArray): String {
        val hexChars = "0123456789ABCDEF"
        // Each byte becomes two characters, so a 32-byte SHA-256 digest gives a 64-character
        // string.
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            // Masking with 0xFF maps a negative byte into 0..255, so byte -1 becomes 255 and gives
            // indices 15 and 15, which is "FF". Without the mask, ushr 4 on the sign-extended int
            // would index past the table.
            val v = b.toInt() and 0xFF
            sb.append(hexChars[v ushr 4])
            sb.append(hexChars[v and 0x0F])
        }
        return sb.toString()
    }
}
