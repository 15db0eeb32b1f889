/*
 * Explains why SecurityProtector.ensureSafe failed. It runs the same three checks again, in the
 * same order, and for the first one that fails it returns a stage name, an error code and a
 * message. The hook and injection mappers then query single AntiDebugHookUtils checks in a fixed
 * priority order, so the first positive check decides the code. They fall back to a generic code
 * when no check is positive or when a check throws. Because the checks run again, the result
 * describes the environment at mapping time, which may differ from the moment of the original
 * failure.
 */
package com.lantavo.spark.dpweb.security

import android.content.Context
import com.lantavo.spark.dpweb.utils.AntiDebugHookUtils

object SecurityErrorMapper {

    /**
     * 将 SecurityProtector.ensureSafe 的安全失败细分为统一错误码与错误信息
     * 返回值为三元组：(阶段标识stage, 错误码code, 错误信息message)
     */
    @JvmStatic
    fun mapSecurityFailure(context: Context?): Triple<String, String, String> {
        // This calls the individual checks rather than ensureSafe, so it still works after
        // hasSecurityBlock has latched. If every check passes now, the SEC_UNKNOWN fallback is
        // returned.
        if (!SecurityProtector.preventHookAndDebug(context)) {
                val (code, msg) = mapHookAndDebugFailure(context)
                return Triple("preventHookAndDebug", code, msg)
            }
        if (!SecurityProtector.preventProcessInjection(context)) {
                val (code, msg) = mapProcessInjectionFailure(context)
                return Triple("preventProcessInjection", code, msg)
            }
        if (!SecurityProtector.verifyModuleResourceIntegrity(context)) {
                return Triple("verifyModuleResourceIntegrity", "SEC_RESOURCE_INTEGRITY_FAIL", "模块资源完整性校验失败")
            }
        // 兜底：未知失败类型
        return Triple("ensureSafe", "SEC_UNKNOWN", "未知安全风险")
    }

    /** 防 Hook/调试检测失败的细分原因 */
    @JvmStatic
    fun mapHookAndDebugFailure(context: Context?): Pair<String, String> {
        return try {
            // Order sets priority: a process that shows both a tracer and hook signs reports
            // SEC_HOOK_TRACERPID. When only the injection check is positive, the pair comes from
            // mapProcessInjectionFailure, so a failure at the hook stage can carry a SEC_PROC
            // code.
            if (AntiDebugHookUtils.hasTracerPid()) {
                "SEC_HOOK_TRACERPID" to "检测到 TracerPid > 0（被调试）"
            } else if (AntiDebugHookUtils.isDebuggerAttached()) {
                "SEC_HOOK_DEBUGGER_ATTACHED" to "检测到系统调试器挂接"
            } else if (AntiDebugHookUtils.detectFridaByMaps()) {
                "SEC_HOOK_FRIDA_MAPS" to "maps 中检测到 Frida 特征"
            } else if (AntiDebugHookUtils.detectFridaServerPorts()) {
                "SEC_HOOK_FRIDA_PORTS" to "检测到 Frida 默认端口活动"
            } else if (AntiDebugHookUtils.detectXposed()) {
                "SEC_HOOK_XPOSED" to "检测到 Xposed 框架"
            } else if (AntiDebugHookUtils.detectSubstrate()) {
                "SEC_HOOK_SUBSTRATE" to "检测到 Substrate 框架"
            } else if (AntiDebugHookUtils.isProcessInjectionDetected()) {
                // 存在进程注入信号时，转到进程注入的细分并返回
                mapProcessInjectionFailure(context)
            } else {
                "SEC_HOOK_DEBUG_DETECTED" to "检测到调试/Hook环境"
            }
        } catch (e: Throwable) {
            "SEC_HOOK_DEBUG_DETECTED" to "检测到调试/Hook环境"
        }
    }

    /** 防进程注入检测失败的细分原因 */
    @JvmStatic
    fun mapProcessInjectionFailure(context: Context?): Pair<String, String> {
        return try {
            // The same first-match scheme applies here. File and mount artifact checks outrank the
            // memory-map and environment checks. The generic code covers both the case where
            // nothing matches and the case where a check throws.
            if (AntiDebugHookUtils.detectMagiskArtifacts()) {
                "SEC_PROC_MAGISK_ARTIFACTS" to "检测到 Magisk/Zygisk 相关文件或挂载"
            } else if (AntiDebugHookUtils.detectKernelSUArtifacts()) {
                "SEC_PROC_KERNELSU_ARTIFACTS" to "检测到 KernelSU 相关文件或挂载"
            } else if (AntiDebugHookUtils.detectSuspiciousLibsByMaps()) {
                "SEC_PROC_LIBS_MAPS" to "maps 中检测到可疑库（Xposed/Riru/Magisk/Frida 等）"
            } else if (AntiDebugHookUtils.detectWritableExecutableRanges()) {
                "SEC_PROC_WRITABLE_EXEC" to "存在可写且可执行的内存页 (rwxp)"
            } else if (AntiDebugHookUtils.detectMemfdExec()) {
                "SEC_PROC_MEMFD_EXEC" to "检测到 memfd 可执行页"
            } else if (AntiDebugHookUtils.detectEnvPreload()) {
                "SEC_PROC_ENV_PRELOAD" to "检测到环境变量注入 (LD_PRELOAD/LD_LIBRARY_PATH)"
            } else {
                "SEC_PROCESS_INJECTION_DETECTED" to "检测到进程注入风险"
            }
        } catch (e: Throwable) {
            "SEC_PROCESS_INJECTION_DETECTED" to "检测到进程注入风险"
        }
    }
}
