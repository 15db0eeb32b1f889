package com.lantavo.spark.dpweb.web.utils

object EndpointSecrets {

    private const val SHIFT = 3

    private val PRO = intArrayOf(
        107, 119, 119,115,118,61,
        50,50,106,111,114,101,100,111,48,
        103,114,102,49,103,117,100,
        106,114,113,115,100,118,118,49,
        102,114,112
    )

     private val UAT = intArrayOf(
        107, 119, 119,115,118,61,
        50 ,50,106,111,114,101,100,111,48,
        103,114,102,48,120,100,119,49,103,117,100,
        106,114,113,115,100,118,118,49,
        102,114,112
    )

    private val TEST = intArrayOf(
        107, 119, 119,115,118,61,
        50 ,50,106,111,114,101,100,111,48,
        103,114,102,48,119,104,118,119,49,103,117,100,
        106,114,113,115,100,118,118,49,
        102,114,112
    )

    // Each code is the character value offset by SHIFT
    private fun decode(codes: IntArray): String {
        val out = CharArray(codes.size)
        for (i in codes.indices) {
            out[i] = (codes[i] - SHIFT).toChar()
        }
        return String(out)
    }

    /**
     * An http(s) URL is used as the base itself (a server on this machine, say). "pre" and "uat"
     * share one table. Any other value, including an empty string, falls back to the production
     * table.
     */
    fun baseUrl(env: String): String = if (env.startsWith("http://") || env.startsWith("https://")) env else when (env) {
        "pro" -> decode(PRO)
        "pre" -> decode(UAT)
        "uat" -> decode(UAT)
        "test" -> decode(TEST)
        else -> decode(PRO)
    }

    @JvmStatic
    fun main(args: Array<String>) {
        baseUrl("pro")
        baseUrl("pre")
        baseUrl("uat")
        baseUrl("test")
        print("1123")
    }
}
