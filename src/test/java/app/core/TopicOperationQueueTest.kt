/*
 * Tests one TopicOperationQueue class whose five open slots, first through fifth, take different
 * kinds of objects depending on which of its methods is called. Each test builds a fresh queue
 * with apply, fills only the slots that the method under test reads, then checks what the method
 * returns or hands to callbacks. The roles covered are building schedulers, building surface
 * output configs and session configs, linking an output edge, reading a manifest flag, batching
 * pending requests, and loading queued entries from shared preferences. Robolectric supplies the
 * application, the package manager and the main looper, so these run inside the test process.
 */
package app.core

import android.content.Context
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.os.Bundle
import android.os.Looper
import android.util.Size
import android.view.Surface
import backends.BackendLookup
import camera.CameraInputInfo
import camera.DynamicRangeSpec
import camera.ResolutionSpec
import camera2.StateCallbacks
import camera2compat.CameraConfig
import camera2compat.SessionOptions
import cameraimpl.CameraHandle
import cameraimpl.SurfaceHandle
import cameraimpl.SurfaceOutputConfig
import capture.BatchProcessor
import capture.PendingRequest
import capture.RequestProcessor
import channels.EventChannel
import collections.RingDeque
import com.google.common.util.concurrent.SettableFuture
import dualsurface.DualOutputKey
import dualsurface.OutputSpec
import functions.ItemsHandler
import guard.SyncGuard
import holders.LazyInstance
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import platform.AppInstance
import processing.EdgeSurface
import processing.SurfaceOutput
import provider.InstanceProvider
import scheduling.EventScheduler
import store.EventStore
import util.ValueConsumer
import workers.WorkPlanner
import java.util.ArrayDeque
import java.util.concurrent.ScheduledThreadPoolExecutor

/**
 * The Robolectric runner is needed because the tests use Context, Rect, Surface, SurfaceTexture
 * and Bundle, which have no working JVM versions.
 */
@RunWith(RobolectricTestRunner::class)
class TopicOperationQueueTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun buildsANewSchedulerFromTheProviders() {
        // Counts how often the LazyInstance factory runs. After two get() calls the test expects
        // 1, so the planner is built once and then reused.
        var planned = 0
        val queue = TopicOperationQueue().apply {
            first = InstanceProvider { executors.InlineExecutor.INSTANCE }
            second = InstanceProvider { BackendLookup() }
            third = LazyInstance { planned++; WorkPlanner() }
            fourth = InstanceProvider { EventStore() }
            fifth = InstanceProvider { SyncGuard() }
        }
        val one = queue.get() as EventScheduler
        val two = queue.get() as EventScheduler
        // Each get() builds a new scheduler and asks the provider for a new EventStore. The
        // LazyInstance in third makes both schedulers share one WorkPlanner.
        assertNotSame(one, two)
        assertNotSame(one.eventStore, two.eventStore)
        assertSame(one.workPlanner, two.workPlanner)
        assertEquals(1, planned)
    }

    @Test
    fun buildConfigNamesEveryMissingProperty() {
        val surface = SurfaceHandle(SettableFuture.create())
        val range = DynamicRangeSpec()
        // Slots first and third are left empty so that buildConfig reports both of them in one
        // error.
        val queue = TopicOperationQueue().apply {
            second = listOf(surface)
            fourth = 2
            fifth = range
        }
        val error = assertThrows(IllegalStateException::class.java) { queue.buildConfig() }
        // Missing names are listed with single spaces, in slot order: first is "surface" and third
        // is "mirrorMode".
        assertEquals("Missing required properties: surface mirrorMode", error.message)
        queue.first = surface
        queue.third = 1
        // Once all slots are set, the config's constructor arguments follow slot order, first
        // through fifth.
        assertEquals(SurfaceOutputConfig(surface, listOf(surface), 1, 2, range), queue.buildConfig())
    }

    @Test
    fun sessionConfigIsSupportedWhereTheCameraHasFeatures() {
        val session = SessionHandle()
        val queue = TopicOperationQueue().apply {
            first = StateCallbacks()
            second = CameraConfig("0", 1)
            third = RequestProcessor()
            // The registry gives camera "0" the preview_stabilization feature, and the session is
            // expected to be supported for that camera.
            fourth = CameraQuirkLookup(QuirkRegistry(mapOf("0" to setOf("preview_stabilization"))))
            fifth = SessionOptions()
        }
        val runtime = queue.createSessionConfig(session, mapOf("stream" to 1), emptyMap<Any, Any>())
        assertSame(session, runtime.session)
        assertEquals(1, runtime.sessionType)
        assertTrue(runtime.supported)
        // Camera "1" has no registry entry, so the session is unsupported even with empty maps.
        queue.second = CameraConfig("1", 1)
        assertFalse(queue.createSessionConfig(session, emptyMap<Any, Any>(), emptyMap<Any, Any>()).supported)
    }

    @Test
    fun linksTheOutputEdgeOnce() {
        val outputs = ArrayList<Any?>()
        // Records every SurfaceOutput that the linked edge hands to the consumer.
        val queue = TopicOperationQueue().apply { first = ValueConsumer { outputs.add(it) } }
        val surfaceFuture = SettableFuture.create<Any?>()
        val crop = Rect(0, 0, 8, 6)
        val output = EdgeSurface(ResolutionSpec(Size(8, 6), crop, 0), false, SurfaceHandle(surfaceFuture))
        val primary = EdgeSurface(ResolutionSpec(Size(4, 3), crop, 0), true, SurfaceHandle(SettableFuture.create()))
        val secondary = EdgeSurface(ResolutionSpec(Size(2, 1), crop, 0), false, SurfaceHandle(SettableFuture.create()))
        val camera = CameraHandle()
        // In the expected output, the first spec supplies the format 34, rotation 90 and true to
        // the primary input. The second spec supplies 180 and false to the secondary input.
        val key = DualOutputKey(OutputSpec(34, crop, 90, true), OutputSpec(35, crop, 180, false))
        val entry = mapOf(key to output).entries.single()

        queue.linkOutputEdge(camera, CameraHandle(), primary, secondary, entry)
        // The consumer is marked linked as soon as linkOutputEdge returns, before the surface
        // future completes.
        assertTrue(output.consumerLinked)
        val surface = Surface(SurfaceTexture(0))
        surfaceFuture.set(surface)
        // Draining the main looper runs the callback that waits on the surface future, so the
        // output reaches the consumer.
        shadowOf(Looper.getMainLooper()).idle()
        val expected = SurfaceOutput(
            surface, 34, Size(8, 6),
            CameraInputInfo(Size(4, 3), crop, camera, 90, true),
            CameraInputInfo(Size(2, 1), crop, null, 180, false)
        )
        assertEquals(listOf(expected), outputs)
        // A second link on the same edge throws, no matter which camera arguments are given.
        val error = assertThrows(IllegalStateException::class.java) {
            queue.linkOutputEdge(camera, null, primary, secondary, entry)
        }
        assertEquals("Consumer can only be linked once.", error.message)
    }

    @Test
    fun installationIdFlagComesFromMetaData() {
        val queue = TopicOperationQueue().apply { second = AppInstance(context) }
        // Returns false when the manifest metadata has no entry for the flag.
        assertFalse(queue.isInstallationIdEnabled())
        // The metadata is changed after the first call, and the next call reads the new value.
        // This shows the flag is read again on each call.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo!!.metaData =
            Bundle().apply { putBoolean("firebase_messaging_installation_id_enabled", true) }
        assertTrue(queue.isInstallationIdEnabled())
    }

    @Test
    fun batchesWhatIsOfferedAndFlushesOnFailure() = runBlocking {
        val batches = ArrayList<List<Any?>>()
        val flushed = ArrayList<List<Any?>>()
        // While taking is true, the processor empties pending into a batch. Once it is false, the
        // processor leaves items in place, so they remain when the job is cancelled.
        var taking = true
        val queue = TopicOperationQueue().apply {
            first = ItemsHandler { flushed.add(it) }
            second = BatchProcessor { pending ->
                if (taking) batches.add(ArrayList(pending).also { pending.clear() })
            }
            fourth = EventChannel()
            fifth = RingDeque()
        }
        val one = PendingRequest()
        val two = PendingRequest()
        assertTrue(queue.offer(one))
        assertTrue(queue.offer(two))
        // runBlocking runs on one thread, so the loop only runs when the test yields.
        val job = launch { TopicOperationQueue.processBatches(queue) }
        yield()
        // Both requests offered before the loop started arrive as one batch of two, in the order
        // they were offered.
        assertEquals(listOf(listOf<Any?>(one, two)), batches)

        taking = false
        val three = PendingRequest()
        queue.offer(three)
        yield()
        // Cancelling the loop passes the request left unprocessed, three, to the handler in first.
        job.cancelAndJoin()
        assertEquals(listOf(listOf<Any?>(three)), flushed)
        // After cancellation, offer refuses new requests and returns false.
        assertFalse(queue.offer(PendingRequest()))
        queue.failWith(RuntimeException())
        // Calling failWith after the flush adds no second list to flushed.
        assertEquals(1, flushed.size)
    }

    @Test
    fun loadsTheQueueFromPreferences() {
        val preferences = context.getSharedPreferences("queue", Context.MODE_PRIVATE)
        val executor = ScheduledThreadPoolExecutor(1)
        // Entries are separated by commas, and empty entries are dropped, so "a,,b," loads as a
        // and b.
        preferences.edit().putString("topic_operation_queue", "a,,b,").commit()
        assertEquals(listOf("a", "b"), (TopicOperationQueue.fromPreferences(preferences, executor).fourth as ArrayDeque<*>).toList())
        // A stored value with no comma loads as an empty queue.
        preferences.edit().putString("topic_operation_queue", "single").commit()
        assertTrue((TopicOperationQueue.fromPreferences(preferences, executor).fourth as ArrayDeque<*>).isEmpty())
        // Shuts down the executor so its worker thread does not outlive the test.
        executor.shutdown()
    }
}
