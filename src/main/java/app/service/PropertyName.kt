package app.service

/**
 * The JSON name under which ServiceLayerPreferences stores a property.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PropertyName(val value: String)
