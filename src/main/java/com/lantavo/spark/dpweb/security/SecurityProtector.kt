/*
 * Combines the environment, injection and asset checks into one gate, ensureSafe, which latches a
 * block flag on the first failure so that later calls fail without checking again. Signature
 * verification through preventTamper is called separately and is not part of ensureSafe. It
 * compares the app certificate digest from SignatureUtils with the expected digests that
 * SecurityResources reads.
 */
package com.lantavo.spark.dpweb.security

import android.content.Context
import com.lantavo.spark.dpweb.utils.AntiDebugHookUtils

/**
 * 安全防护：提供调试检测、hook、进程注入、资源完整性及签名篡改检测。
 * 设计：对外提供独立可调用的接口，同时提供聚合接口 ensureSafe 以便直接作为入口拦截使用。
 * 数据来源：签名证书SHA-256期望值读取自 ApplicationInfo.metaData 的 miniApp_expected_cert_digest。
 */
object SecurityProtector {

	/**
	 * 是否已发生安全拦截（校验失败后锁定，之后 ensureSafe 一律返回false）。
	 */
	@Volatile
	var hasSecurityBlock: Boolean = false
		/**
		 * The setter is private and ensureSafe only ever sets this to true, so once it is blocked
		 * every later ensureSafe call returns false.
		 */
		private set

	/** 聚合安全校验：满足全部条件才返回true。逐项独立，便于在入口集中调用并拦截。 */
	@JvmStatic
	fun ensureSafe(context: Context?): Boolean {
		if (hasSecurityBlock) return false
		// && short-circuits, so the later checks are skipped once one fails; SecurityErrorMapper
		// runs them again to find out which one failed.
		val safe = preventHookAndDebug(context) &&
			preventProcessInjection(context) &&
		verifyModuleResourceIntegrity(context)
		if (!safe) hasSecurityBlock = true
		return safe
	}

	/** 1) 防Hook和调试：Frida/Xposed/Substrate 等特征检测 */
	@JvmStatic
	fun preventHookAndDebug(context: Context?): Boolean {
		return !AntiDebugHookUtils.isEnvironmentUnsafe(context)
	}

	/** 2) 防进程注入：仅做注入检测 */
	@JvmStatic
	fun preventProcessInjection(context: Context?): Boolean {
		return !AntiDebugHookUtils.isProcessInjectionDetected()
	}

	/** 3) 防篡改：从 SecurityResources 读取期望签名摘要后校验。 */
	@JvmStatic
	fun preventTamper(context: Context?): Boolean {
		if (context == null) {
			return true
		}
		val expectedList = SecurityResources.loadExpectedCertDigests(context)
		if (expectedList.isNullOrEmpty()) {
			// Missing or blank configuration counts as tampering, while a null context passes.
			return false
		}
		return preventTamper(context, expectedList)
	}

	/** 3) 防篡改（重载）：支持多签名SHA-256期望值。 */
	@JvmStatic
	fun preventTamper(context: Context?, expectedDigests: Collection<String>?): Boolean {
		if (context == null) {
			return true
		}
		if (expectedDigests.isNullOrEmpty()) {
			return false
		}
		// Colons are stripped, so an expected value written as AB:CD matches ABCD; the comparison
		// below also ignores case.
		val normalizedExpected = expectedDigests.mapNotNull { normalizeDigest(it) }.toSet()
		val actualRaw = SignatureUtils.getAppCertSha256(context) ?: return false
		val actual = normalizeDigest(actualRaw) ?: return false
		return normalizedExpected.any { it.equals(actual, ignoreCase = true) }
	}

	private fun normalizeDigest(digest: String?): String? {
		return digest?.replace(":", "")?.trim()
	}

	/** 4) 防模块资源完整性（assets）
	 * 使用assets中的SHA-256清单进行校验 */
	@JvmStatic
	fun verifyModuleResourceIntegrity(context: Context?): Boolean {
		return ResourceIntegrityUtils.verifyModuleResources(context)
	}
}
