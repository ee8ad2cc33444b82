package com.welsavel.ignite.cl.aidl.client.models

import app.service.PropertyName

/**
 * A property that the service keeps for the device, such as its DTID.
 */
data class PropertyDetails(
    @field:PropertyName("property_name") val name: String,
    @field:PropertyName("property_value") val value: String?,
    val lastUpdated: Long,
)
