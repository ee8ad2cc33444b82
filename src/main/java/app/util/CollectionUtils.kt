package app.util

import java.util.LinkedList
import java.util.NoSuchElementException

/**
 * The contains check is a linear scan. If the element is already present, the list is unchanged
 * and false is returned.
 */
fun <T> MutableList<T>.addIfAbsent(element: T): Boolean = if (element !in this) {
    add(element)
} else {
    false
}

/**
 * A null receiver stays null, and an empty collection also becomes null.
 */
fun <T : Collection<*>> T?.emptyToNull(): T? = when {
    this?.isEmpty() == true -> null
    else -> this
}

fun <T: CharSequence> Iterable<T>.filterNotBlank(): List<T> = filterNot { it.isBlank() }

/**
 * Convenience for [pop]: removes the top item from the list and returns it, or returns null if empty
 */
fun <E> LinkedList<E>.popOrNull(): E? = try {
    // An empty list throws NoSuchElementException, which is mapped to null. A null element at the
    // head also yields null.
    pop()
} catch (noSuchElementException: NoSuchElementException) {
    null
}

/**
 * Adds [element] when [present] is true, otherwise removes it; returns whether the set changed.
 */
fun <E> MutableSet<E>.set(element: E, present: Boolean): Boolean {
    return if (present) {
        add(element)
    } else {
        remove(element)
    }
}
