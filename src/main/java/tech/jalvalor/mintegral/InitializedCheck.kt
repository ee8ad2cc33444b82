/*
 * Exposes the shared initialization flag as a no-argument Boolean function.
 */
package tech.jalvalor.mintegral

import java.util.concurrent.atomic.AtomicBoolean

internal class InitializedCheck(private val initialized: AtomicBoolean) : () -> Boolean {
    override fun invoke(): Boolean = initialized.get()
}
