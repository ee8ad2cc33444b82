package com.welsavel.ignite.cl.aidl.client.models

/**
 * How far the installation of an application is, in percent.
 */
data class InstallationProgress(val application: Application, val value: Float)
