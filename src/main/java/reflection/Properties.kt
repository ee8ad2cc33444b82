package reflection

import kotlin.reflect.KProperty
import kotlin.reflect.jvm.jvmErasure

/**
 * Whether the property's type is the list type given, or one of its kinds.
 */
fun KProperty<*>.isListProperty(listClass: Class<*>): Boolean =
    listClass.isAssignableFrom(returnType.jvmErasure.java)
