/*
 * Robolectric tests for AppInitializer. Discovery from a metadata bundle must create a listed
 * initializer after its dependency and cache the result, and two initializers that depend on each
 * other must be rejected. The companion's created list records creation order and is shared by
 * every instance, so the first test clears it before use.
 */
package androidx.startup

import android.content.Context
import android.os.Bundle
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppInitializerTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun discoveredInitializerIsCreatedAfterItsDependencyAndCached() {
        created.clear()
        val initializer = AppInitializer(context)
        val metadata = Bundle().apply {
            // The second entry is expected to be skipped, since only Base and Top show up in
            // created.
            putString(Top::class.java.name, context.getString(R.string.androidx_startup))
            putString("not.an.initializer", "other value")
        }
        initializer.discoverAndInitialize(metadata)
        assertEquals(listOf("Base", "Top"), created)
        // Top counts as eager because the metadata named it; Base was created only as its
        // dependency.
        assertTrue(initializer.isEagerlyInitialized(Top::class.java))
        assertFalse(initializer.isEagerlyInitialized(Base::class.java))
        // A later request returns the cached instance without calling create again, so created
        // still has two entries.
        assertSame(initializer.mInitialized[Top::class.java], initializer.initializeComponent(Top::class.java))
        assertEquals(listOf("Base", "Top"), created)
    }

    @Test
    fun dependencyCycleIsRefused() {
        try {
            AppInitializer(context).initializeComponent(CycleA::class.java)
            fail("cycle accepted")
        } catch (e: StartupException) {
            var cause: Throwable? = e
            // The cycle error can arrive wrapped in one or more StartupExceptions, so the loop
            // unwraps to the first cause of another type.
            while (cause is StartupException) cause = cause.cause
            assertTrue(cause is IllegalStateException && cause.message!!.contains("Cycle detected"))
        }
    }

    class Base : Initializer<String> {
        override fun create(context: Context) = "base".also { created += "Base" }
        override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()
    }

    class Top : Initializer<String> {
        override fun create(context: Context) = "top".also { created += "Top" }
        override fun dependencies(): List<Class<out Initializer<*>>> = listOf(Base::class.java)
    }

    class CycleA : Initializer<Unit> {
        override fun create(context: Context) = Unit
        override fun dependencies(): List<Class<out Initializer<*>>> = listOf(CycleB::class.java)
    }

    class CycleB : Initializer<Unit> {
        override fun create(context: Context) = Unit
        override fun dependencies(): List<Class<out Initializer<*>>> = listOf(CycleA::class.java)
    }

    companion object {
        /**
         * The list sits in the companion because AppInitializer builds the initializers from their
         * classes, so the test cannot hand them a list of its own.
         */
        val created = mutableListOf<String>()
    }
}
