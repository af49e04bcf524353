/*
 * Robolectric tests for the file-backed store, its initializers, the flow transformers, the batch
 * collector, list storage in shared preferences and the window-layout source. The first two tests
 * share one file in filesDir, and their stores run on an IO scope that is never cancelled. Each
 * test runs inside runBlocking so that suspending calls and flow collection can be asserted
 * directly.
 */
package unnamed

import android.app.Activity
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.toList
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val context = RuntimeEnvironment.getApplication()
    private val file = File(context.filesDir, "store")
    private val scope = CoroutineScope(Dispatchers.IO)

    @Test
    fun storeEmitsWritesAndPersists() = runBlocking {
        val store = StoreImpl(file, scope)
        val seen = Channel<Any?>(Channel.UNLIMITED)
        // The channel is unlimited, so no emission is dropped while the test is busy asserting.
        val collecting = launch(Dispatchers.IO) { store.data.collect { seen.send(it) } }
        // A store with no file first emits null.
        assertEquals(null, seen.receive())
        assertEquals(1, store.updateData { 1 })
        assertEquals(1, seen.receive())
        // Writing the same value again emits nothing, because the next value received is 2.
        store.updateData { 1 }
        // A failing transform reaches the caller and leaves the store usable.
        assertTrue(runCatching { store.updateData { error("no") } }.isFailure)
        assertEquals(2, store.updateData { it as Int + 1 })
        assertEquals(2, seen.receive())
        // Only the two changing writes count: the repeated 1 and the failure leave version alone.
        assertEquals(2, store.version)
        collecting.cancel()
        // A fresh store on the same file reads 2 back, so the value was persisted.
        assertEquals(2, StoreImpl(file, scope).data.first())
        file.writeText("not a value")
        // Unparseable file content makes reading fail.
        assertTrue(runCatching { StoreImpl(file, scope).data.first() }.isFailure)
        assertTrue(file.delete())
    }

    @Test
    fun initializerWritesOnceThenIsRefused() = runBlocking {
        var updater: DataUpdater? = null
        // The initializer writes once and keeps its updater so it can be tried later.
        val store = StoreImpl(file, scope, listOf<suspend (DataUpdater) -> Unit>({ it.update { "set" }; updater = it }))
        assertEquals("set", store.data.first())
        // The initializer's write counts as version 1.
        assertEquals(1, store.version)
        // Once initialization is over, the kept updater refuses to write.
        val refused = runCatching { updater!!.update { "late" } }.exceptionOrNull()
        assertTrue(refused is IllegalStateException && refused.message!!.contains("after initialization is complete"))
    }

    @Test
    fun transformersAndBatchCollector() = runBlocking {
        val source = flowOf(1, 1, 2, 2, 1)
        // Identity key plus equality drops consecutive repeats: 1,1,2,2,1 gives 1,2,1.
        assertEquals(listOf(1, 2, 1), FlowTransformer(source, { it: Any? -> it }, { a: Any?, b: Any? -> a == b }, 0).toList())
        val sum: FoldOperation = { a, b -> a as Int + b as Int }
        // Folding from 0 emits each running sum: 1, 2, 4, 6, 7.
        assertEquals(listOf(1, 2, 4, 6, 7), FlowTransformer(source, FoldState(0), sum, 1).toList())
        val channel = Channel<Any?>(Channel.UNLIMITED)
        val flows = arrayOf<Flow<Any?>>(flowOf("a"), flowOf("b"))
        // channel.toList returns only once the channel is closed, so the test also relies on the
        // collectors closing it.
        flows.indices.forEach { BatchCollector(flows, it, AtomicInteger(2 - it), channel).invoke(this) }
        assertEquals(listOf(IndexedValue(0, "a"), IndexedValue(1, "b")), channel.toList())
    }

    @Test
    fun listIsStoredAfterPrefix() = runBlocking {
        val storage = PreferencesStorage(context)
        // Runs the storing handler for the list under "key", then reads back the raw string from
        // the "downloader" preferences.
        val stored = { list: List<*> ->
            runBlocking { MethodCallHandler(storage, list, "key").invoke(null) }
            context.getSharedPreferences("downloader", 0).getString("key", null)!!
        }
        val one = storage.listEncoder.encode(listOf("a", 1))
        val other = storage.listEncoder.encode(listOf("b"))
        assertNotEquals(one, other)
        // Stripping each encoding leaves the same prefix for both lists, so the stored value is a
        // fixed prefix followed by the encoding.
        assertEquals(stored(listOf("a", 1)).removeSuffix(one), stored(listOf("b")).removeSuffix(other))
    }

    @Test
    fun windowLayoutArrivesAndConsumerIsRemoved() = runBlocking {
        val backend = WindowBackend()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The stub backend reports an empty layout at once, and first() ends the collection.
        assertEquals(listOf<Any>(), (WindowLayoutSource(backend).windowLayoutInfo(activity).first() as WindowLayout).displayFeatures)
        // Ending the collection unregisters the consumer.
        assertTrue(backend.consumers.isEmpty())
    }
}
