/*
 * Routes many unrelated interface callbacks through one object: the integer tag picks the
 * behavior, and target holds the object the call acts on. Each constructor fixes the tag and
 * builds or stores the target. Most methods cast target to the type they need, so a delegate works
 * only through the interfaces that match how it was built. Image-reader, plane and list-layout
 * methods forward to the target. Future callbacks complete a completer, close an image or tear
 * down camera-provider state, and listener callbacks deliver location results or unregister
 * listeners. Tag 8 gives value equality over a resolution spec.
 */
package app.core

import android.content.Context
import android.graphics.Rect
import android.location.Location
import android.media.Image
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.util.Log
import android.util.Size
import android.util.SparseIntArray
import android.view.Surface
import android.view.View
import binder.ParcelCodec
import callbacks.TaggedCallback
import camera.CameraXInstance
import camera.ImageProxy
import camera.InitState
import camera.PlaneProxy
import camera.ResolutionSpec
import camera.SizedImageProxy
import cameraimpl.DataObserver
import cameraimpl.ImageAvailableListener
import cameraimpl.ImageReaderProxy
import cameraimpl.TagBundle
import captureinfo.CaptureResultImageInfo
import channel.CallHandler
import channel.PlatformCall
import channel.PlatformResult
import channelimpl.ReplyResult
import com.google.android.gms.location.LocationResult
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.ListenableFuture
import common.Checks
import common.ParcelableRequest
import concurrent.Completer
import concurrent.FutureResolver
import connectivity.ConnectivityPlugin
import errors.ErrorCodes
import executors.InlineExecutor
import factory.ComponentFactory
import flowops.ForwardingCollector
import futures.FutureChain
import futures.ImmediateFuture
import geolocator.LocationCallbackImpl
import imageinfo.ImageInfoWrapper
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import lang.WrappedException
import lifecycle.CameraProviderState
import listeners.ListenerHolder
import listeners.ListenerKey
import listeners.ListenerNotifier
import listeners.ListenerRegistration
import listeners.RemoteCall
import locationclient.ListenerUnregistration
import locationclient.LocationApi
import locationservice.LocationClient
import locationservice.LocationServiceProxy
import provider.InstanceProvider
import recycler.BoundsCallback
import recycler.ItemLayoutParams
import recycler.ListLayout
import resolvers.TaggedResolver
import runnables.LatchedRunnable
import stateflow.AtomicState
import store.EventDatabaseHelper
import support.FutureBuilder
import support.Logger
import support.MainThreads
import support.StateFlowFactory
import sync.LockObject
import taskops.IgnoredResult
import tasks.ResultSource
import ui.HostComponent
import util.StateChecks
import util.ValueConsumer
import java.nio.ByteBuffer
import java.util.LinkedHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class TaggedDelegate : PlaneProxy, FutureCallback<Any?>, Flow<Any?>, ComponentFactory, ImageReaderProxy, DataObserver,
    BoundsCallback, FutureResolver, RemoteCall, ListenerNotifier, CallHandler {

    /**
     * Chooses the branch in the methods that switch on it (onFailure, onSuccess, notifyListener,
     * toString, equals, hashCode); the other methods ignore it.
     */
    @JvmField
    val tag: Int

    /**
     * Untyped receiver of every forwarded call; a target of the wrong runtime type fails with
     * ClassCastException at the cast inside the called method.
     */
    @JvmField
    var target: Any?

    constructor(tag: Int, target: Any?) {
        this.tag = tag
        this.target = target
    }

    /**
     * The key argument is not stored; only the registration becomes the target.
     */
    constructor(registration: ListenerRegistration, key: ListenerKey) {
        this.tag = 18
        this.target = registration
    }

    /**
     * The flag is wrapped in an AtomicBoolean so it can be read and changed from several threads
     * without a lock.
     */
    constructor(initial: Boolean) {
        this.tag = 4
        this.target = AtomicBoolean(initial)
    }

    /**
     * Tag 16 gets an empty SparseIntArray, tag 25 an access-ordered map (iteration runs from least
     * to most recently accessed entry), tag 29 no target, and every other tag a fresh lock object.
     */
    constructor(tag: Int) {
        this.tag = tag
        this.target = when (tag) {
            16 -> SparseIntArray()
            25 -> LinkedHashMap<Any?, Any?>(0, 0.75f, true)
            29 -> null
            else -> LockObject()
        }
    }

    constructor(size: Size, rect: Rect, rotation: Int) {
        this.tag = 8
        this.target = ResolutionSpec(size, rect, rotation)
    }

    /**
     * The sequencer argument is unused; the target is a state holder that starts at PENDING and
     * that markCreated later moves to CREATED.
     */
    constructor(sequencer: ConcurrentSequencer) {
        this.tag = 0
        this.target = StateFlowFactory.create(CreationState.PENDING)
    }

    constructor(host: HostComponent) {
        this.tag = 9
        this.target = MultiHandler(host)
    }

    suspend fun beginCreation() {
        throw NullPointerException()
    }

    fun markCreated() {
        val state = target as AtomicState
        // getAndSet makes the switch to CREATED atomic; any prior state but CREATING is treated as
        // an error.
        if (AtomicState.STATE.getAndSet(state, CreationState.CREATED) != CreationState.CREATING) {
            throw NullPointerException()
        }
    }

    /**
     * The reader's image is re-wrapped so callers get a proxy carrying its size and timestamp;
     * null from the reader stays null.
     */
    override fun acquireLatestImage(): ImageProxy? {
        return wrapImageProxy((target as ImageReaderProxy).acquireLatestImage())
    }

    override fun acquireNextImage(): ImageProxy? {
        return wrapImageProxy((target as ImageReaderProxy).acquireNextImage())
    }

    override fun getBuffer(): ByteBuffer = (target as Image.Plane).buffer
    override fun getRowStride(): Int = (target as Image.Plane).rowStride
    override fun getPixelStride(): Int = (target as Image.Plane).pixelStride

    /**
     * The four bounds methods measure children and the parent along the horizontal axis in the
     * target layout's coordinates.
     */
    override fun getParentStart(): Int = (target as ListLayout).paddingLeft

    override fun getChildAt(index: Int): View = (target as ListLayout).getChildAt(index)

    /**
     * Start includes the left decoration inset and the left margin, e.g. left 40, inset 4, margin
     * 6 gives 30.
     */
    override fun getChildStart(view: View): Int {
        val layoutParams = view.layoutParams as ItemLayoutParams
        return view.left - layoutParams.decorInsets.left - layoutParams.leftMargin
    }

    /**
     * Mirrors getChildStart on the right side, e.g. right 200, inset 4, margin 6 gives 210.
     */
    override fun getChildEnd(view: View): Int {
        val layoutParams = view.layoutParams as ItemLayoutParams
        return view.right + layoutParams.decorInsets.right + layoutParams.rightMargin
    }

    /**
     * The usable end is the width minus right padding, e.g. width 500 and padding 16 gives 484.
     */
    override fun getParentEnd(): Int {
        val layout = target as ListLayout
        return layout.width - layout.paddingRight
    }

    override fun clearOnImageAvailableListener() {
        (target as ImageReaderProxy).clearOnImageAvailableListener()
    }

    override fun getMaxImages(): Int = (target as ImageReaderProxy).getMaxImages()
    override fun getImageFormat(): Int = (target as ImageReaderProxy).getImageFormat()
    override fun getWidth(): Int = (target as ImageReaderProxy).getWidth()
    override fun getHeight(): Int = (target as ImageReaderProxy).getHeight()
    override fun getSurface(): Surface? = (target as ImageReaderProxy).getSurface()

    override fun close() {
        (target as ImageReaderProxy).close()
    }

    /**
     * The caller's listener is not handed to the reader directly: it is wrapped in a tag-7
     * callback that also holds this delegate.
     */
    override fun setOnImageAvailableListener(
        listener: ImageAvailableListener,
        executor: Executor
    ) {
        (target as ImageReaderProxy).setOnImageAvailableListener(TaggedCallback(7, this, listener), executor)
    }

    /**
     * The tag picks what a failed future means: tag 7 releases the image, tag 20 passes the error
     * to the completer, and any other tag tears down the camera provider.
     */
    override fun onFailure(t: Throwable) {
        when (tag) {
            7 -> {
                (target as ImageProxy).close()
            }

            20 -> {
                (target as Completer).setException(t)
            }

            else -> {
                // The provider teardown runs the shutdown task on the main thread first, then
                // shuts down the shared camera instance, and only then clears the provider's own
                // state.
                val provider = target as CameraProviderState
                val shutdownTask = TaggedTask(20, provider)
                // On the main thread the task runs inline; from any other thread it is posted and
                // this thread blocks until it finishes.
                if (MainThreads.isMainThread()) {
                    shutdownTask.run()
                } else {
                    // The latch is counted down by the posted runnable, so await returns true only
                    // after the task has run on the main thread.
                    val latch = CountDownLatch(1)
                    StateChecks.checkState(
                        "Unable to post to main thread",
                        Handler(Looper.getMainLooper()).post(LatchedRunnable(16, shutdownTask, latch))
                    )
                    try {
                        // Waits at most 30000 ms; a timeout throws instead of continuing with a
                        // half-finished shutdown, and an interrupt is rethrown wrapped.
                        if (!latch.await(30000L, TimeUnit.MILLISECONDS)) {
                            throw IllegalStateException("Timeout to wait main thread execution")
                        }
                    } catch (e: InterruptedException) {
                        throw WrappedException(e)
                    }
                }
                // Without a camera instance there is nothing to shut down, so an already completed
                // null future is used.
                val cameraX = provider.cameraX
                val shutdownFuture: ListenableFuture<Any?>
                if (cameraX != null) {
                    val entries = cameraX.providerRegistry.entries
                    // Drop every registry entry owned by this provider.
                    entries.removeAll { it.owner == provider }
                    // The state check, state change and future creation all happen under the
                    // instance lock, so two callers cannot both start a shutdown.
                    shutdownFuture = synchronized(cameraX.lock) {
                        // Pending retry callbacks posted with this token are dropped before the
                        // state changes.
                        cameraX.handler.removeCallbacksAndMessages("retry_token")
                        val state = cameraX.initState
                        // UNINITIALIZED goes straight to SHUTDOWN with a completed future;
                        // INITIALIZING cannot be shut down; INITIALIZING_ERROR and INITIALIZED stop
                        // the scheduler and build a new shutdown future; other states reuse the
                        // stored one.
                        if (state != InitState.UNINITIALIZED) {
                            if (state == InitState.INITIALIZING) {
                                throw IllegalStateException("CameraX could not be shutdown when it is initializing.")
                            }
                            if (state == InitState.INITIALIZING_ERROR || state == InitState.INITIALIZED) {
                                cameraX.initState = InitState.SHUTDOWN
                                CameraXInstance.stopScheduler(cameraX.schedulerHandle)
                                cameraX.shutdownFuture = FutureBuilder.getFuture(TaggedResolver(3, cameraX))
                            }
                            cameraX.shutdownFuture
                        } else {
                            cameraX.initState = InitState.SHUTDOWN
                            ImmediateFuture.NULL_RESULT
                        }
                    }
                } else {
                    shutdownFuture = ImmediateFuture.NULL_RESULT
                }
                // The provider fields are reset together under its lock, so readers never see a
                // cleared init future alongside stale camera or config maps.
                synchronized(provider.lock) {
                    provider.initFuture = null
                    provider.shutdownFuture = shutdownFuture
                    provider.cameraMap.clear()
                    provider.configMap.clear()
                }
                // Called after the lock is released, with both arguments null.
                provider.configure(null, null)
            }
        }
    }

    /**
     * Only tag 20 acts on success; tag 7 and the other tags ignore the value.
     */
    override fun onSuccess(value: Any?) {
        when (tag) {
            7 -> {
            }

            20 -> {
                val completer = target as Completer
                // If set itself throws, the completer still completes, with that exception instead
                // of the value.
                try {
                    completer.set(value)
                } catch (e: Throwable) {
                    completer.setException(e)
                }
            }

            else -> {
            }
        }
    }

    /**
     * Runs on a location client: the request is sent to the client's remote service, then the task
     * source is resolved with null.
     */
    override fun accept(client: Any?, taskSource: Any?) {
        val source = taskSource as ResultSource
        val service = (client as LocationClient).getService() as LocationServiceProxy
        val request = target as ParcelableRequest
        val parcel: Parcel = service.obtainData()
        // The request is written into the parcel and sent as the first call transaction, one-way,
        // so no reply parcel is read.
        ParcelCodec.writeParcelable(parcel, request)
        // The parcel is recycled in finally even if transact throws; in that case setResult is
        // never reached and the exception propagates.
        try {
            service.remote.transact(IBinder.FIRST_CALL_TRANSACTION, parcel, null, IBinder.FLAG_ONEWAY)
        } finally {
            parcel.recycle()
        }
        source.setResult(null)
    }

    /**
     * Each call builds a new database helper from the provided context with a fixed schema version
     * and database name.
     */
    override fun get(): Any? {
        val context = (target as InstanceProvider).get() as Context
        return EventDatabaseHelper(EventDatabaseHelper.SCHEMA_VERSION, context, "com.google.android.datatransport.events")
    }

    override fun onNewData(value: Any?) {
        (target as ValueConsumer).accept(value)
    }

    /**
     * Collection is delegated to the target flow, with every value passed on through a forwarding
     * collector around the caller's collector.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) {
        (target as Flow<*>).collect(ForwardingCollector(collector, 0))
    }

    /**
     * Tag 26 delivers a location result to a callback; every other tag treats the target as a
     * pending unregistration.
     */
    override fun notifyListener(listener: Any?) {
        when (tag) {
            26 -> {
                val callback = listener as LocationCallbackImpl
                val result = target as LocationResult
                // Work is done under the callback's monitor, so a result and a concurrent change
                // to its tracker are not interleaved.
                synchronized(callback) {
                    if (callback.tracker.positionChangedCallback == null) {
                        Log.e(
                            "FlutterGeolocator",
                            "LocationCallback was called with empty locationResult or no positionChangedCallback was registered."
                        )
                        // With no position listener the tracker's own callback is unregistered,
                        // using a key made from the callback class's simple name, and the outcome
                        // is ignored on an inline executor.
                        val tracker = callback.tracker
                        val registeredCallback = tracker.callback
                        val simpleName = LocationCallbackImpl::class.java.simpleName
                        Checks.checkNotNull("Listener must not be null", registeredCallback)
                        Checks.checkNotEmpty(simpleName, "Listener type must not be empty")
                        tracker.api.unregisterListener(ListenerKey(simpleName, registeredCallback), 2418)
                            .continueWith(InlineExecutor.INSTANCE, IgnoredResult.INSTANCE)
                        // The error callback is optional; when absent the failure is only logged.
                        val errorCallback = callback.tracker.errorCallback
                        if (errorCallback != null) {
                            errorCallback.onError(ErrorCodes.errorWhileAcquiringPosition)
                        }
                    } else {
                        // Only the newest location is used, i.e. the last in the list; an empty
                        // result reports nothing and does not unregister.
                        val list = result.locations
                        val size = list.size
                        val location: Location? = if (size == 0) null else list[size - 1]
                        if (location != null) {
                            if (location.extras == null) {
                                location.extras = Bundle.EMPTY
                            }
                            // With options present, their altitude flag is written into the
                            // location's extras before the location is recorded and forwarded.
                            val options = callback.options
                            if (options != null) {
                                location.extras!!.putBoolean("geolocator_use_mslAltitude", options.useMslAltitude)
                            }
                            // The location is recorded before the listener is notified.
                            callback.tracker.locationRecorder.record(location)
                            callback.tracker.positionChangedCallback.onPositionChanged(location)
                        }
                    }
                }
            }

            else -> {
                // Under the handle's lock the handle is marked inactive and the listener key is
                // read; the unregister call then runs after the lock is released.
                val handle = (target as ListenerUnregistration).handle
                val key = synchronized(handle) {
                    handle.second = false
                    (handle.third as ListenerHolder).listenerKey
                }
                // A null key means no listener holder key exists, so nothing is unregistered.
                if (key != null) {
                    (handle.first as LocationApi).unregisterListener(key, 2441)
                }
            }
        }
    }

    /**
     * Handles a platform channel call: the method "check" replies with a description of the active
     * network's capabilities, and any other method name replies as not implemented.
     */
    override fun onMethodCall(call: PlatformCall, result: PlatformResult) {
        if ("check" == call.method) {
            val manager = (target as ConnectivityPlugin).connectivityManager
            val list = ConnectivityPlugin.describeCapabilities(manager.getNetworkCapabilities(manager.activeNetwork))
            (result as ReplyResult).success(list)
            return
        }
        (result as ReplyResult).notImplemented()
    }

    /**
     * A chain accepts exactly one completer; a second attach fails the state check. The returned
     * string labels the chain for debugging.
     */
    override fun attachCompleter(completer: Completer): Any {
        val chain = target as FutureChain
        StateChecks.checkState("The result can only set once!", chain.completer == null)
        chain.completer = completer
        return "FutureChain[" + chain + "]"
    }

    /**
     * Tag 13 prints its target as a result value; every tag other than 8 and 13 uses the default
     * object string.
     */
    override fun toString(): String =
        when (tag) {
            8 -> (target as ResolutionSpec).toString()
            13 -> "[Result: <Value: " + target + ">]"
            else -> super.toString()
        }

    /**
     * Tag 8 delegates compare by their resolution specs and equal only other tag-8 delegates;
     * other tags use identity.
     */
    override fun equals(other: Any?): Boolean =
        when (tag) {
            8 -> other is TaggedDelegate && other.tag == 8 && (target as ResolutionSpec).equals(other.target)
            else -> super.equals(other)
        }

    /**
     * Matches equals: tag 8 hashes the spec so equal delegates hash equally; other tags use the
     * identity hash.
     */
    override fun hashCode(): Int =
        when (tag) {
            8 -> (target as ResolutionSpec).hashCode()
            else -> super.hashCode()
        }

    /**
     * Errors from the observed source are logged and not rethrown.
     */
    override fun onError(t: Throwable) {
        Logger.error("ObserverToConsumerAdapter", "Unexpected error in Observable", t)
    }

    companion object {

        /**
         * Wraps an image so its size comes from its own width and height and its info carries only
         * the capture timestamp with an empty tag bundle; null passes through as null.
         */
        @JvmStatic
        fun wrapImageProxy(image: ImageProxy?): SizedImageProxy? {
            if (image == null) {
                return null
            }
            return SizedImageProxy(
                image,
                Size(image.getWidth(), image.getHeight()),
                ImageInfoWrapper(CaptureResultImageInfo(null, TagBundle.EMPTY, image.getImageInfo().getTimestamp()))
            )
        }

        /**
         * Counts how many whole groups of groupSize fit into itemCount items by counting up and
         * resetting at each full group, e.g. 5 items in groups of 2: filled goes 1,0,1,0,1, so
         * groups is 2.
         */
        @JvmStatic
        fun countFullGroups(itemCount: Int, groupSize: Int): Int {
            var filled = 0
            var groups = 0
            for (i in 0 until itemCount) {
                filled++
                if (filled == groupSize) {
                    groups++
                    filled = 0
                } else if (filled > groupSize) {
                    groups++
                    filled = 1
                }
            }
            // For a positive groupSize the loop resets filled before it reaches groupSize, so this
            // adds one only when groupSize is zero or negative; with a positive size the result
            // equals itemCount / groupSize rounded down.
            return if (filled + 1 > groupSize) groups + 1 else groups
        }
    }
}
