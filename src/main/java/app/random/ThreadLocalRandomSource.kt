/*
 * Supplies random numbers from the calling thread's ThreadLocalRandom, looked up again on every
 * call rather than stored.
 */
package app.random

import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomSource : Kc.a_2() {
    override val impl: java.util.Random
        get() = ThreadLocalRandom.current()

    /**
     * Returns a value in [from, until); throws IllegalArgumentException when from is not below
     * until.
     */
    override fun nextInt(from: Int, until: Int): Int =
        ThreadLocalRandom.current().nextInt(from, until)

    override fun nextLong(until: Long): Long =
        ThreadLocalRandom.current().nextLong(until)

    override fun nextLong(from: Long, until: Long): Long =
        ThreadLocalRandom.current().nextLong(from, until)

    override fun nextDouble(until: Double): Double =
        ThreadLocalRandom.current().nextDouble(until)
}
