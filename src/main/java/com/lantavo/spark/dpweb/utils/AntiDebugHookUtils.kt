/*
 * Runs separate probes over /proc/self files, loaded classes, the current stack, loopback ports,
 * fixed file paths and environment variables, each true on the first match. isEnvironmentUnsafe
 * combines the tracer, debugger, maps, port and class probes with isProcessInjectionDetected. That
 * check in turn combines the path, mount, library, memory permission and environment probes. Files
 * that cannot be read give an empty list, so their probes report false.
 */
package com.lantavo.spark.dpweb.utils

import android.content.Context
import android.os.Debug
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Probes of the running process for debuggers, hooking frameworks and injected code.
 */
object AntiDebugHookUtils {

    private const val LOOPBACK = "127.0.0.1"
    private val FRIDA_PORTS = intArrayOf(27042, 27043)
    private const val PORT_TIMEOUT_MS = 100
    private val FRIDA_MARKERS = listOf("frida", "gum-js-loop", "gmain", "linjector")
    private val SUSPICIOUS_LIBS = listOf("xposed", "lsposed", "edxp", "riru", "zygisk", "magisk", "frida", "substrate", "libsubstrate")
    private val MAGISK_PATHS = listOf("/sbin/.magisk", "/data/adb/magisk", "/data/adb/magisk.db", "/cache/.disable_magisk", "/dev/.magisk.unblock", "/system/bin/magisk")
    private val KERNELSU_PATHS = listOf("/data/adb/ksu", "/data/adb/ksud")

    /** Any hook or debug probe, or any injection probe, fires. */
    fun isEnvironmentUnsafe(context: Context?): Boolean {
        // || stops at the first probe that fires, so the port probe runs only when the checks
        // before it are false.
        return hasTracerPid() || isDebuggerAttached() || detectFridaByMaps() || detectFridaServerPorts() ||
                detectXposed() || detectSubstrate() || isProcessInjectionDetected()
    }

    /** Any injection probe fires. */
    fun isProcessInjectionDetected(): Boolean {
        return detectMagiskArtifacts() || detectKernelSUArtifacts() || detectSuspiciousLibsByMaps() ||
                detectWritableExecutableRanges() || detectMemfdExec() || detectEnvPreload()
    }

    /** /proc/self/status names a tracer. */
    fun hasTracerPid(): Boolean {
        // "TracerPid:\t1234" gives 1234 > 0, which is true. "TracerPid:\t0", a missing line or a
        // value that does not parse gives false.
        val line = readLines("/proc/self/status").firstOrNull { it.startsWith("TracerPid:") } ?: return false
        return (line.substringAfter(":").trim().toIntOrNull() ?: 0) > 0
    }

    fun isDebuggerAttached(): Boolean = Debug.isDebuggerConnected() || Debug.waitingForDebugger()

    fun detectFridaByMaps(): Boolean = maps().any { line -> FRIDA_MARKERS.any { line.contains(it, ignoreCase = true) } }

    /** Something answers on Frida's default ports on this device. */
    fun detectFridaServerPorts(): Boolean = FRIDA_PORTS.any { port ->
        try {
            // Each port gets a 100 ms connect timeout, so a quiet device spends about 200 ms here.
            // Any exception, such as a refusal or a timeout, counts as no answer, and use closes
            // the socket.
            Socket().use { it.connect(InetSocketAddress(LOOPBACK, port), PORT_TIMEOUT_MS) }
            true
        } catch (_: Exception) {
            false
        }
    }

    fun detectXposed(): Boolean {
        // Class.forName with initialize=false only looks the class up; the stack check looks at
        // the frames of this call.
        return classExists("de.robv.android.xposed.XposedBridge") ||
                classExists("de.robv.android.xposed.XposedHelpers") ||
                Throwable().stackTrace.any { it.className.contains("xposed", ignoreCase = true) }
    }

    fun detectSubstrate(): Boolean {
        return classExists("com.saurik.substrate.MS") ||
                maps().any { it.contains("substrate", ignoreCase = true) }
    }

    fun detectMagiskArtifacts(): Boolean {
        return MAGISK_PATHS.any { File(it).exists() } ||
                readLines("/proc/self/mounts").any { it.contains("magisk", ignoreCase = true) }
    }

    fun detectKernelSUArtifacts(): Boolean {
        return KERNELSU_PATHS.any { File(it).exists() } ||
                readLines("/proc/self/mounts").any { it.contains("ksu", ignoreCase = true) }
    }

    fun detectSuspiciousLibsByMaps(): Boolean {
        return maps().any { line ->
            val path = line.substringAfterLast(' ')
            SUSPICIOUS_LIBS.any { path.contains(it, ignoreCase = true) }
        }
    }

    /** A mapping that is writable and executable at once (rwxp / rwxs). */
    fun detectWritableExecutableRanges(): Boolean = maps().any { perms(it).startsWith("rwx") }

    /**
     * A memfd mapping counts only when the third permission character is 'x', as in "r-xp".
     */
    fun detectMemfdExec(): Boolean = maps().any { it.contains("memfd:") && perms(it).getOrNull(2) == 'x' }

    fun detectEnvPreload(): Boolean {
        return !System.getenv("LD_PRELOAD").isNullOrBlank() || !System.getenv("LD_LIBRARY_PATH").isNullOrBlank()
    }

    /**
     * The second field of "7f00-7f10 rwxp 0 fd:01 12 /x" is "rwxp"; a line without it gives "".
     */
    private fun perms(mapsLine: String): String = mapsLine.split(' ').getOrNull(1).orEmpty()

    private fun maps(): List<String> = readLines("/proc/self/maps")

    private fun readLines(path: String): List<String> = try {
        File(path).readLines()
    } catch (_: Exception) {
        emptyList()
    }

    /**
     * Throwable is caught, so linkage errors also count as absent.
     */
    private fun classExists(name: String): Boolean = try {
        Class.forName(name, false, AntiDebugHookUtils::class.java.classLoader)
        true
    } catch (_: Throwable) {
        false
    }
}
