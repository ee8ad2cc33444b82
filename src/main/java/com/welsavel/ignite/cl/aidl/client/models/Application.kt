package com.welsavel.ignite.cl.aidl.client.models

/**
 * An application that the service offers or installs.
 */
data class Application(val packageName: String, val title: String? = null)
