/*
 * Reads the expected certificate digest setting from the app's own manifest metaData, either as
 * one raw string or split into a list. Any failure during the lookup returns null.
 */
package com.lantavo.spark.dpweb.security

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

/**
 * 资源层：负责安全相关静态资源的加载（与业务逻辑解耦）。
 * 注意：此处只负责读取静态资源/配置（如metaData），不包含防护策略与校验规则本身。
 */
object SecurityResources {

	/**
	 * 从宿主应用的metaData中读取签名期望SHA-256。
	 * Key: miniApp_expected_cert_digest，未配置则返回null。
	 */
	fun loadExpectedCertDigest(context: Context): String? {
		return try {
			val info: ApplicationInfo = context.packageManager.getApplicationInfo(
				context.packageName,
				PackageManager.GET_META_DATA
			)
			info.metaData?.getString("miniApp_expected_cert_digest")
		} catch (_: Throwable) {
			null
		}
	}

	/**
	 * 读取多个预期SHA-256签名（miniApp_expected_cert_digest，逗号/分号/空格/换行/制表分隔）。
	 */
	fun loadExpectedCertDigests(context: Context): List<String>? {
		return try {
			val info: ApplicationInfo = context.packageManager.getApplicationInfo(
				context.packageName,
				PackageManager.GET_META_DATA
			)
			val raw = info.metaData?.getString("miniApp_expected_cert_digest")
			if (raw.isNullOrBlank()) return null
			// For example, "AA:BB, CC;DD" splits into AA:BB, an empty piece, CC and DD. The filter
			// drops the empty piece, and the colons are left for preventTamper to strip.
			val digests = raw.split(',', ';', ' ', '\n', '\t')
				.map { it.trim() }
				.filter { it.isNotEmpty() }
			if (digests.isEmpty()) null else digests
		} catch (_: Throwable) {
			null
		}
	}
}
