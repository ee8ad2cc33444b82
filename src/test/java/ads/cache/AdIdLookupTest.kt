package ads.cache

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The advertising id that the stats sync sends is looked up off the main thread. */
@RunWith(RobolectricTestRunner::class)
class AdIdLookupTest {
    @Test
    fun `the ad id is read on the IO dispatcher even when asked from the main thread`() {
        val context = RuntimeEnvironment.getApplication()
        val id = runBlocking { AdHelper.getAdId(context) }
        // The identifier service refuses the main thread; that would give "" here.
        assertTrue(id.isNotEmpty())
        assertEquals(id, runBlocking { AdHelper.getAdId(context) })
    }
}
