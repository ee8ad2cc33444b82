package com.draratix.android.sdk.annotation

/** Marks a method that the core script calls by name, so shrinking tools keep its signature. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class RetainMethodSignature
