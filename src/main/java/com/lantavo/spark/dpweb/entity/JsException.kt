/*
 * Exception carrying an error code, with msg also passed as its message.
 */
package com.lantavo.spark.dpweb.entity

class JsException(var errCode: String, var msg: String) : Exception(msg)
