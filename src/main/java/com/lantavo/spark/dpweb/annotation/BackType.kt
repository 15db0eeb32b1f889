/*
 * Marker annotation with no members; SOURCE retention drops it from compiled classes.
 */
package com.lantavo.spark.dpweb.annotation

@Retention(AnnotationRetention.SOURCE)
annotation class BackType
