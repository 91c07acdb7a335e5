/*
 * Robolectric tests for TaggedDelegate, which takes a tag and a target, or other argument sets,
 * and plays a different role for each: reader and plane wrapper, future callback, provider
 * shutdown, future chain, resolution spec, layout bounds, binder call, database provider,
 * observer, flow, location notifier and channel handler. Each test builds collaborators from the
 * main sources and checks the effects left on them. Robolectric supplies the main looper, log,
 * network shadows and SQLite, so main-thread work runs only when a test idles the looper.
 */
package app.core

import android.content.Context
import android.graphics.Rect
import android.location.Location
import android.media.Image
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Binder
import android.os.Bundle
import android.os.HandlerThread
import android.os.Looper
import android.os.Parcel
import android.util.Size
import android.view.View
import camera.CameraXInstance
import camera.ImageProxy
import camera.InitState
import camera.ResolutionSpec
import cameraimpl.ImageAvailableListener
import cameraimpl.ImageReaderProxy
import cameraimpl.ProviderEntry
import cameraimpl.TagBundle
import captureinfo.CaptureResultImageInfo
import channel.PlatformCall
import channelimpl.ReplyResult
import com.google.android.gms.location.LocationResult
import common.ParcelableRequest
import concurrent.Completer
import connectivity.ConnectivityPlugin
import errors.ErrorCodes
import executors.InlineExecutor
import futures.FutureChain
import futures.ImmediateFuture
import geolocator.LocationCallbackImpl
import geolocator.LocationOptions
import geolocator.LocationTracker
import imageinfo.ImageInfoWrapper
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import lifecycle.CameraProviderState
import listeners.ListenerHolder
import listeners.ListenerKey
import locationclient.ListenerUnregistration
import locationclient.LocationApi
import locationservice.LocationClient
import locationservice.LocationServiceProxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import provider.InstanceProvider
import recycler.ItemLayoutParams
import recycler.ListLayout
import stateflow.AtomicState
import store.EventDatabaseHelper
import tasks.ResultSource
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.util.concurrent.ExecutionException

@RunWith(RobolectricTestRunner::class)
class TaggedDelegateTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Records close and reports a fixed size and timestamp, the timestamp inside a capture-result
     * info with an empty tag bundle.
     */
    private class FakeImage(private val width: Int, private val height: Int, private val timestamp: Long) : ImageProxy {
        var closed = false
        override fun getWidth() = width
        override fun getHeight() = height
        override fun getImageInfo() = ImageInfoWrapper(CaptureResultImageInfo(null, TagBundle.EMPTY, timestamp))
        override fun close() {
            closed = true
        }
    }

    @Test
    fun wrapsReaderImagesAndDelegatesTheRest() {
        val image = FakeImage(640, 480, 77L)
        val calls = ArrayList<String>()
        var registered: ImageAvailableListener? = null
        // A dynamic proxy plays the reader: it logs every method name, gives fixed answers for the
        // image, listener and size calls and null for the rest, so acquireNextImage and getSurface
        // come back null.
        val reader = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageReaderProxy::class.java)) { _, method, args ->
            calls.add(method.name)
            when (method.name) {
                "acquireLatestImage" -> image
                "setOnImageAvailableListener" -> null.also { registered = args[0] as ImageAvailableListener }
                "getMaxImages" -> 4
                "getImageFormat" -> 35
                "getWidth" -> 320
                "getHeight" -> 240
                else -> null
            }
        } as ImageReaderProxy
        // With tag 0 and a reader, the delegate is used as an ImageReaderProxy over it.
        val delegate = TaggedDelegate(0, reader)

        val wrapped = delegate.acquireLatestImage()!!
        // The wrapped image keeps the source's 640 by 480 size and timestamp 77, not the reader's
        // 320 by 240.
        assertEquals(listOf<Any>(640, 480, 77L), listOf(wrapped.getWidth(), wrapped.getHeight(), wrapped.getImageInfo().getTimestamp()))
        wrapped.close()
        assertTrue(image.closed)
        // A null image from the reader is passed on without wrapping.
        assertNull(delegate.acquireNextImage())

        var notified: ImageReaderProxy? = null
        delegate.setOnImageAvailableListener({ notified = it }, InlineExecutor.INSTANCE)
        // Firing the listener the delegate registered on the reader must reach the caller's
        // listener with the delegate as the reader, not the raw proxy.
        registered!!.onImageAvailable(reader)
        assertSame(delegate, notified)

        assertEquals(listOf(4, 35, 320, 240), listOf(delegate.getMaxImages(), delegate.getImageFormat(), delegate.getWidth(), delegate.getHeight()))
        assertNull(delegate.getSurface())
        delegate.clearOnImageAvailableListener()
        delegate.close()
        // These three calls return nothing, so only the proxy's call log shows they were
        // forwarded.
        assertTrue(calls.containsAll(listOf("getSurface", "clearOnImageAvailableListener", "close")))
    }

    @Test
    fun answersPlaneBufferAndStrides() {
        val buffer = ByteBuffer.allocate(8)
        // A plane with fixed strides and buffer; the delegate must give back the same numbers and
        // the same buffer instance.
        val plane = object : Image.Plane() {
            override fun getRowStride() = 16
            override fun getPixelStride() = 2
            override fun getBuffer() = buffer
        }
        val delegate = TaggedDelegate(0, plane)
        assertSame(buffer, delegate.getBuffer())
        assertEquals(16, delegate.getRowStride())
        assertEquals(2, delegate.getPixelStride())
    }

    @Test
    fun futureCallbackClosesImageOrCompletes() {
        val image = FakeImage(1, 1, 0L)
        // Tag 7 with an image: a failure must close the image.
        TaggedDelegate(7, image).onFailure(RuntimeException())
        assertTrue(image.closed)

        val completed = Completer()
        // Tag 20 with a Completer passes success values and failures into its future.
        TaggedDelegate(20, completed).onSuccess("value")
        assertEquals("value", completed.future.get())
        val failed = Completer()
        val error = RuntimeException("boom")
        TaggedDelegate(20, failed).onFailure(error)
        // get wraps the failure in ExecutionException; its cause must be the very exception given
        // to onFailure.
        assertSame(error, assertThrows(ExecutionException::class.java) { failed.future.get() }.cause)
    }

    /**
     * Builds provider state whose instance has the given init state and optional scheduler thread,
     * registers this provider and one foreign entry, and fills both maps so their clearing shows.
     */
    private fun provider(state: InitState, thread: HandlerThread? = null): CameraProviderState {
        val provider = CameraProviderState()
        val instance = CameraXInstance(thread).apply { initState = state }
        instance.providerRegistry.entries.addAll(listOf(ProviderEntry(provider), ProviderEntry("other")))
        provider.configure(instance, context)
        provider.cameraMap["camera"] = "bound"
        provider.configMap["config"] = "set"
        return provider
    }

    @Test
    fun shutsTheProviderDownFromEachInitState() {
        val uninitialized = provider(InitState.UNINITIALIZED)
        val instance = uninitialized.cameraX!!
        // Tag 1 shuts the provider down from onFailure; from UNINITIALIZED it finishes at once,
        // setting SHUTDOWN, using the shared completed future, removing only this provider's entry
        // and clearing both maps and references.
        TaggedDelegate(1, uninitialized).onFailure(RuntimeException())
        assertEquals(InitState.SHUTDOWN, instance.initState)
        assertSame(ImmediateFuture.NULL_RESULT, uninitialized.shutdownFuture)
        assertEquals(listOf("other"), instance.providerRegistry.entries.map { it.owner })
        assertTrue(uninitialized.cameraMap.isEmpty() && uninitialized.configMap.isEmpty())
        assertNull(uninitialized.cameraX)
        assertNull(uninitialized.context)

        // From INITIALIZED the scheduler thread must be quit, so it ends within five seconds and
        // the shutdown future is done.
        val thread = HandlerThread("scheduler").apply { start() }
        val initialized = provider(InitState.INITIALIZED, thread)
        TaggedDelegate(1, initialized).onFailure(RuntimeException())
        thread.join(5000)
        assertFalse(thread.isAlive)
        assertTrue(initialized.shutdownFuture!!.isDone)

        // An instance already in SHUTDOWN still yields the shared completed future.
        val stopped = provider(InitState.SHUTDOWN)
        TaggedDelegate(1, stopped).onFailure(RuntimeException())
        assertSame(ImmediateFuture.NULL_RESULT, stopped.shutdownFuture)

        // While INITIALIZING, shutdown is refused with IllegalStateException and this exact
        // message.
        val initializing = provider(InitState.INITIALIZING)
        val error = assertThrows(IllegalStateException::class.java) { TaggedDelegate(1, initializing).onFailure(RuntimeException()) }
        assertEquals("CameraX could not be shutdown when it is initializing.", error.message)
    }

    @Test
    fun shutdownOffTheMainThreadWaitsForTheMainThread() {
        val provider = provider(InitState.UNINITIALIZED)
        // Off the main thread, shutdown is expected to wait for the main thread; Robolectric runs
        // main-looper work only when idled, so the loop idles it between short joins until the
        // worker ends.
        val worker = Thread { TaggedDelegate(1, provider).onFailure(RuntimeException()) }.apply { start() }
        while (worker.isAlive) {
            shadowOf(Looper.getMainLooper()).idle()
            worker.join(10)
        }
        assertTrue(provider.cameraMap.isEmpty())
        assertSame(ImmediateFuture.NULL_RESULT, provider.shutdownFuture)
    }

    @Test
    fun futureChainTakesOneCompleter() {
        val chain = FutureChain()
        val delegate = TaggedDelegate(0, chain)
        val completer = Completer()
        // The first completer is stored in the chain, and the returned label names the chain.
        assertEquals("FutureChain[$chain]", delegate.attachCompleter(completer))
        assertSame(completer, chain.completer)
        // A second completer is refused, so a chain takes exactly one completer.
        val error = assertThrows(IllegalStateException::class.java) { delegate.attachCompleter(Completer()) }
        assertEquals("The result can only set once!", error.message)
    }

    @Test
    fun printsAndComparesAsResolutionSpec() {
        val spec = ResolutionSpec(Size(4, 3), Rect(0, 0, 4, 3), 90)
        // Built from a size, crop and rotation, the delegate must print and hash like the matching
        // ResolutionSpec and compare by value; rotation 0 instead of 90 makes it unequal.
        val delegate = TaggedDelegate(Size(4, 3), Rect(0, 0, 4, 3), 90)
        assertEquals(spec.toString(), delegate.toString())
        assertEquals(delegate, delegate)
        assertEquals(TaggedDelegate(Size(4, 3), Rect(0, 0, 4, 3), 90), delegate)
        assertFalse(delegate.equals(TaggedDelegate(Size(4, 3), Rect(0, 0, 4, 3), 0)))
        assertEquals(spec.hashCode(), delegate.hashCode())
        assertEquals("[Result: <Value: x>]", TaggedDelegate(13, "x").toString())
    }

    @Test
    fun measuresChildBoundsWithInsetsAndMargins() {
        val layout = ListLayout(context).apply { setPadding(5, 0, 7, 0) }
        val child = View(context)
        layout.addView(child, ItemLayoutParams(20, 10).apply {
            leftMargin = 2
            rightMargin = 3
            decorInsets.set(1, 0, 4, 0)
        })
        layout.layout(0, 0, 100, 50)
        // The child's edges are placed directly so the bounds below are known.
        child.layout(20, 0, 40, 10)
        val bounds = TaggedDelegate(0, layout)
        // Parent start is left padding 5 and end is 100 minus right padding 7, so 93; child start
        // is 20 less inset 1 and margin 2, so 17, and child end is 40 plus inset 4 and margin 3,
        // so 47.
        assertEquals(listOf(5, 93, 17, 47), listOf(bounds.getParentStart(), bounds.getParentEnd(), bounds.getChildStart(child), bounds.getChildEnd(child)))
        assertSame(child, bounds.getChildAt(0))

        // countFullGroups counts whole groups: 5 items in 2s give 2, 3 in 3s give 1, and 2 in 3s
        // give 0.
        assertEquals(2, TaggedDelegate.countFullGroups(5, 2))
        assertEquals(1, TaggedDelegate.countFullGroups(3, 3))
        assertEquals(0, TaggedDelegate.countFullGroups(2, 3))
    }

    @Test
    fun markCreatedSwitchesToCreated() {
        val delegate = TaggedDelegate(ConcurrentSequencer())
        (delegate.target as AtomicState).value = CreationState.CREATING
        delegate.markCreated()
        assertEquals(CreationState.CREATED, (delegate.target as AtomicState).value)

        (delegate.target as AtomicState).value = CreationState.PENDING
        // From PENDING, markCreated must throw NullPointerException instead of moving to CREATED.
        assertThrows(NullPointerException::class.java) { delegate.markCreated() }
    }

    @Test
    fun sendsTheRequestOneWayOverTheBinder() {
        val sent = ArrayList<Any?>()
        // A local Binder checks the interface token that BaseProxy.obtainData wrote, then records
        // the code, the flags, the marker int writeParcelable puts before a non-null value, and
        // the bundle's id.
        val remote = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                data.enforceInterface(LocationServiceProxy.DESCRIPTOR)
                sent.addAll(listOf(code, flags, data.readInt(), data.readBundle()!!.getString("id")))
                return true
            }
        }
        val source = ResultSource()
        var finished = false
        // The continuation runs inline once the source gets its result, so finished shows the call
        // set it.
        source.continueWith(InlineExecutor.INSTANCE) { finished = true }
        val request = ParcelableRequest(Bundle().apply { putString("id", "r1") })
        TaggedDelegate(0, request).accept(LocationClient(LocationServiceProxy(remote)), source)
        // Expected: code 1, flags 1 for a one-way call, marker 1 for a non-null request, and id
        // r1.
        assertEquals(listOf(1, 1, 1, "r1"), sent)
        assertTrue(finished)
    }

    @Test
    fun opensTheEventDatabaseWithItsSchema() {
        // With tag 0 and a context provider, the delegate's get builds an EventDatabaseHelper.
        val helper = TaggedDelegate(0, InstanceProvider { context }).get() as EventDatabaseHelper
        assertEquals("com.google.android.datatransport.events", helper.databaseName)
        val db = helper.readableDatabase
        assertEquals(EventDatabaseHelper.SCHEMA_VERSION, db.version)
        db.rawQuery("SELECT name FROM sqlite_master WHERE type = ? AND name = ?", arrayOf("table", "events")).use {
            assertEquals(1, it.count)
        }
        helper.close()
    }

    @Test
    fun observerHandsDataOnAndLogsErrors() {
        val received = ArrayList<Any?>()
        // With a ValueConsumer, the delegate acts as a DataObserver passing each value on in
        // order.
        val observer = TaggedDelegate(0, util.ValueConsumer { received.add(it) })
        observer.onNewData("a")
        observer.onNewData(2)
        assertEquals(listOf("a", 2), received)
        val error = RuntimeException("bad")
        observer.onError(error)
        // An error is logged: exactly one entry under ObserverToConsumerAdapter, carrying the same
        // throwable.
        assertSame(error, ShadowLog.getLogsForTag("ObserverToConsumerAdapter").single().throwable)
    }

    @Test
    fun collectForwardsEveryValue() {
        // Wrapping a flow, the delegate must emit every value in order, null included.
        assertEquals(listOf(1, "two", null), runBlocking { TaggedDelegate(0, flowOf(1, "two", null)).toList() })
    }

    @Test
    fun deliversTheNewestLocationOrUnregisters() {
        val api = LocationApi()
        val delivered = ArrayList<Location>()
        val tracker = LocationTracker(api, { delivered.add(it) }, null)
        val callback = LocationCallbackImpl(tracker, LocationOptions(true))
        val newest = Location("gps")
        // Tag 26 with a LocationResult hands the callback only the newest location, the last in
        // the list, with the mslAltitude extra from the options, and records it in the tracker.
        TaggedDelegate(26, LocationResult(listOf(Location("gps"), newest))).notifyListener(callback)
        // An empty result delivers nothing, so exactly one location arrives.
        TaggedDelegate(26, LocationResult(emptyList())).notifyListener(callback)
        assertEquals(listOf(newest), delivered)
        assertTrue(delivered[0].extras!!.getBoolean("geolocator_use_mslAltitude"))
        assertSame(newest, tracker.locationRecorder.last)

        val errors = ArrayList<ErrorCodes>()
        val silent = LocationTracker(api, null) { errors.add(it) }
        silent.callback = LocationCallbackImpl(silent, null)
        api.listeners[ListenerKey("LocationCallbackImpl", silent.callback)] = silent.callback
        // Without a position callback the delegate reports errorWhileAcquiringPosition and
        // unregisters the callback from the api.
        TaggedDelegate(26, LocationResult(listOf(newest))).notifyListener(silent.callback)
        assertTrue(api.listeners.isEmpty())
        assertEquals(listOf(ErrorCodes.errorWhileAcquiringPosition), errors)
    }

    @Test
    fun unregistrationClearsFlagAndUnregistersKey() {
        val api = LocationApi()
        val key = ListenerKey("type", "listener")
        api.listeners[key] = "listener"
        // The handle holds the api, an active flag set to true and a holder with no key.
        val handle = TopicOperationQueue().apply {
            first = api
            second = true
            third = ListenerHolder(null)
        }
        // With a null key the flag is cleared but the api keeps its listener.
        TaggedDelegate(0, ListenerUnregistration(handle)).notifyListener(null)
        assertEquals(false, handle.second)
        assertEquals(setOf(key), api.listeners.keys)

        // Once the holder carries the registered key, the same call removes that listener.
        handle.third = ListenerHolder(key)
        TaggedDelegate(0, ListenerUnregistration(handle)).notifyListener(null)
        assertTrue(api.listeners.isEmpty())
    }

    @Test
    fun checkRepliesTheActiveTransports() {
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        // Shadow capabilities with wifi, vpn and internet, set on the active network.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
        val handler = TaggedDelegate(0, ConnectivityPlugin(manager))
        val replies = ArrayList<Any?>()
        val result = ReplyResult { replies.add(it) }

        // The first check is expected to reply [wifi, vpn]; after the default network is marked
        // inactive the next must reply [none], and listen is answered with null.
        handler.onMethodCall(PlatformCall("check"), result)
        shadowOf(manager).setDefaultNetworkActive(false)
        handler.onMethodCall(PlatformCall("check"), result)
        handler.onMethodCall(PlatformCall("listen"), result)
        assertEquals(listOf(listOf("wifi", "vpn"), listOf("none"), null), replies)
    }
}
