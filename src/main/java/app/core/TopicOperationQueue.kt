/*
 * Holds five untyped slots whose meaning depends on which method is called, so each method reads
 * them as a different set of types. As a factory it resolves five providers into an event
 * scheduler; as a builder it checks and assembles a surface output config. Other methods build a
 * camera session runtime, link an output edge of a dual-surface node, read a manifest flag, and
 * run a batch loop over a channel backed by a ring deque. fromPreferences fills the slots as a
 * preferences-backed string queue: preferences, key, separator, deque and executor.
 */
package app.core

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Rect
import android.text.TextUtils
import android.util.Log
import android.util.Size
import backends.BackendLookup
import camera.CameraInputInfo
import camera.DynamicRangeSpec
import camera2.StateCallbacks
import camera2compat.CameraConfig
import camera2compat.DeviceFeatureSet
import camera2compat.SessionOptions
import cameraimpl.CameraHandle
import cameraimpl.SurfaceHandle
import cameraimpl.SurfaceOutputConfig
import capture.BatchProcessor
import capture.PendingRequest
import capture.RequestProcessor
import channels.ChannelResults
import channels.ClosedResult
import channels.EventChannel
import collections.CollectionConversions
import collections.RingDeque
import com.google.common.util.concurrent.Futures
import dualsurface.DualOutputKey
import factory.ComponentFactory
import functions.ItemsHandler
import futures.CallbackListener
import guard.SyncGuard
import holders.LazyInstance
import platform.AppInstance
import processing.EdgeSurface
import processing.LinkOutputFunction
import provider.InstanceProvider
import scheduling.EventScheduler
import store.EventStore
import support.CameraExecutors
import support.Logger
import support.MainThreads
import util.StateChecks
import workers.WorkPlanner
import java.util.ArrayDeque
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledThreadPoolExecutor

class TopicOperationQueue : ComponentFactory {

    /**
     * Each slot is untyped; the method that reads it casts it, so it must hold the type that
     * method expects or the cast fails.
     */
    @JvmField
    var first: Any? = null

    @JvmField
    var second: Any? = null

    @JvmField
    var third: Any? = null

    @JvmField
    var fourth: Any? = null

    @JvmField
    var fifth: Any? = null

    /**
     * Every call resolves all five providers again and returns a new scheduler; the third slot is
     * read through a lazy holder.
     */
    override fun get(): Any? {
        val executor = (first as InstanceProvider).get() as Executor
        val backendLookup = (second as InstanceProvider).get() as BackendLookup
        val workPlanner = (third as LazyInstance).get() as WorkPlanner
        val eventStore = (fourth as InstanceProvider).get() as EventStore
        val syncGuard = (fifth as InstanceProvider).get() as SyncGuard
        return EventScheduler(executor, backendLookup, workPlanner, eventStore, syncGuard)
    }

    /**
     * Builder-style check: every slot must be set before the typed config is made.
     */
    @Suppress("UNCHECKED_CAST")
    fun buildConfig(): SurfaceOutputConfig {
        // Names of unset slots are appended in slot order, e.g. with third and fifth unset the
        // message ends " mirrorMode dynamicRange".
        var missing = ""
        if (first == null) {
            missing += " surface"
        }
        if (second == null) {
            missing += " sharedSurfaces"
        }
        if (third == null) {
            missing += " mirrorMode"
        }
        if (fourth == null) {
            missing += " surfaceGroupId"
        }
        if (fifth == null) {
            missing += " dynamicRange"
        }
        // Fails with IllegalStateException before any cast, so a missing value is reported by name
        // rather than as a cast error.
        check(missing.isEmpty()) { "Missing required properties:$missing" }
        return SurfaceOutputConfig(
            first as SurfaceHandle,
            second as List<SurfaceHandle>,
            third as Int,
            fourth as Int,
            fifth as DynamicRangeSpec
        )
    }

    /**
     * Reads callbacks from first, camera config from second, request processor from third, quirk
     * lookup from fourth and session options from fifth.
     */
    fun createSessionConfig(
        session: SessionHandle,
        streamToSurfaceMap: Map<*, *>,
        outputToSurfaceMap: Map<*, *>
    ): SessionRuntime {
        val callbacks = first as StateCallbacks
        val config = second as CameraConfig
        val sessionType = config.sessionType
        val requestProcessor = third as RequestProcessor
        val options = fifth as SessionOptions
        val quirks = fourth as CameraQuirkLookup
        // Device features are looked up by the config's camera id; the support check on them
        // becomes the runtime's supported flag.
        val features = quirks.registry.find(config.cameraId)
        val supported = DeviceFeatureSet.isSupported(features)
        return SessionRuntime(
            session,
            callbacks,
            sessionType,
            streamToSurfaceMap,
            outputToSurfaceMap,
            requestProcessor,
            options,
            supported
        )
    }

    /**
     * Builds input info for both cameras from the edge key and the two input edges, then links the
     * output edge's surface asynchronously on the main thread.
     */
    fun linkOutputEdge(
        primaryCamera: CameraHandle?,
        secondaryCamera: CameraHandle?,
        primaryInput: EdgeSurface,
        secondaryInput: EdgeSurface,
        entry: Map.Entry<*, *>
    ) {
        val value = entry.value as EdgeSurface
        Logger.debug("DualSurfaceProcessorNode", "     -> outputEdge = " + value)
        val primaryResolution: Size = primaryInput.streamSpec.resolution
        val key = entry.key as DualOutputKey
        val primaryCrop: Rect = key.primary.cropRect
        // The camera is passed only when that input has a camera transform; otherwise the info
        // gets null.
        val primaryTransformCamera = if (primaryInput.hasCameraTransform) primaryCamera else null
        val primaryRotation = key.primary.rotationDegrees
        val primaryMirroring = key.primary.mirroring
        val primaryInfo = CameraInputInfo(primaryResolution, primaryCrop, primaryTransformCamera, primaryRotation, primaryMirroring)
        val secondaryResolution: Size = secondaryInput.streamSpec.resolution
        val secondaryCrop: Rect = key.secondary.cropRect
        val secondaryTransformCamera = if (secondaryInput.hasCameraTransform) secondaryCamera else null
        val secondaryRotation = key.secondary.rotationDegrees
        val secondaryMirroring = key.secondary.mirroring
        val secondaryInfo =
            CameraInputInfo(secondaryResolution, secondaryCrop, secondaryTransformCamera, secondaryRotation, secondaryMirroring)
        val format = key.primary.format
        // Must be called on the main thread with an open edge that has no consumer linked yet;
        // each check throws otherwise.
        MainThreads.checkMainThread()
        value.checkNotClosed()
        StateChecks.checkState("Consumer can only be linked once.", !value.consumerLinked)
        // The flag is set before the asynchronous link starts, so a second call fails at once even
        // while the first is still pending.
        value.consumerLinked = true
        val slot = value.surfaceSlot
        // Once the edge's surface future resolves, the link function runs on the main thread,
        // using the primary key's format for both inputs.
        val future = Futures.transformAsync(
            slot.getSurfaceFuture(),
            LinkOutputFunction(value, slot, format, primaryInfo, secondaryInfo),
            CameraExecutors.mainThreadExecutor()
        )
        // The future's outcome is passed to a handler built from this queue and the edge, with its
        // listener run on the main thread executor.
        val callback = MultiHandler(this, value, 23, false)
        val executor = CameraExecutors.mainThreadExecutor()
        future.addListener(CallbackListener(0, future, callback), executor)
    }

    /**
     * Reads a boolean flag from the app's manifest meta-data after checking that the app instance
     * is not deleted.
     */
    fun isInstallationIdEnabled(): Boolean {
        val app = second as AppInstance
        app.checkNotDeleted()
        val applicationContext: Context = app.applicationContext
        try {
            val packageManager: PackageManager? = applicationContext.packageManager
            if (packageManager != null) {
                val applicationInfo: ApplicationInfo =
                    packageManager.getApplicationInfo(applicationContext.packageName, PackageManager.GET_META_DATA)
                val metaData = applicationInfo.metaData
                // The key is checked first, so an absent flag gives false rather than the
                // getBoolean default.
                if (metaData != null && metaData.containsKey("firebase_messaging_installation_id_enabled")) {
                    return metaData.getBoolean("firebase_messaging_installation_id_enabled")
                }
            }
        } catch (ignored: PackageManager.NameNotFoundException) {
        }
        // Reached when there is no package manager, no meta-data, no key, or the package is not
        // found.
        return false
    }

    // Closes the channel and hands any still-buffered items to the handler in [first].
    fun failWith(error: Throwable) {
        // Draining runs only when channel.close returns true; otherwise nothing is handed on.
        val pending = fifth as RingDeque
        val channel = fourth as EventChannel
        // Items left in the channel are received without suspending until a closed result comes
        // back, each checked by getOrThrow and added to the deque.
        if (channel.close(false, error)) {
            var result = channel.tryReceive()
            while (result !is ClosedResult) {
                ChannelResults.getOrThrow(result)
                pending.addLast(result)
                result = channel.tryReceive()
            }
            // The handler gets a list copy, and the deque is then cleared so the same items are
            // not handed on twice.
            if (!pending.isEmpty()) {
                (first as ItemsHandler).handle(CollectionConversions.toList(pending))
                pending.clear()
            }
        }
    }

    /**
     * Never suspends: returns false only when trySend reports the channel as closed.
     */
    fun offer(request: PendingRequest): Boolean {
        return (fourth as EventChannel).trySend(request) !is ClosedResult
    }

    companion object {

        /**
         * Never returns normally: it loops until an exception, then fails the queue and rethrows.
         */
        @JvmStatic
        suspend fun processBatches(queue: TopicOperationQueue): Nothing {
            val channel = queue.fourth as EventChannel
            val pending = queue.fifth as RingDeque
            // When the processor has just emptied the deque, receiveNext is false and the deque is
            // empty, so the loop sets receiveNext and suspends in receive on the next pass instead
            // of handing an empty batch on.
            try {
                var receiveNext = true
                while (true) {
                    if (receiveNext) {
                        pending.addLast(channel.receive())
                    }
                    if (pending.isEmpty()) {
                        receiveNext = true
                        continue
                    }
                    // Everything already queued in the channel is moved into the deque without
                    // suspending, so the processor sees one batch.
                    var result = channel.tryReceive()
                    while (result !is ClosedResult) {
                        ChannelResults.getOrThrow(result)
                        pending.addLast(result)
                        result = channel.tryReceive()
                    }
                    // The count before processing shows whether the processor removed anything,
                    // e.g. 3 before and 3 after means nothing was consumed.
                    val sizeBeforeBatch = pending.count
                    (queue.second as BatchProcessor).process(pending)
                    // Wait for a new element when the processor consumed nothing.
                    receiveNext = sizeBeforeBatch == pending.count
                }
            } catch (e: Throwable) {
                // Any failure, including cancellation, closes the channel and hands leftover items
                // on before the exception leaves.
                queue.failWith(e)
                throw e
            }
        }

        /**
         * Builds a queue whose slots hold preferences, storage key, separator, deque and executor,
         * and loads the stored items into the deque.
         */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun fromPreferences(
            preferences: SharedPreferences,
            executor: ScheduledThreadPoolExecutor
        ): TopicOperationQueue {
            // The deque is created first, since the load below locks on it.
            val queueInstance = TopicOperationQueue()
            queueInstance.fourth = ArrayDeque<String>()
            queueInstance.first = preferences
            queueInstance.second = "topic_operation_queue"
            queueInstance.third = ","
            queueInstance.fifth = executor
            // The deque is cleared and refilled under its own lock, so it is never seen
            // half-loaded.
            synchronized(queueInstance.fourth as ArrayDeque<String>) {
                (queueInstance.fourth as ArrayDeque<String>).clear()
                val stored = (queueInstance.first as SharedPreferences).getString(queueInstance.second as String, "")
                // An empty value, or one without any comma, loads nothing, so a stored single item
                // with no separator is not restored.
                if (TextUtils.isEmpty(stored) || !stored!!.contains(queueInstance.third as String)) {
                    return queueInstance
                }
                // The separator is used as a regular expression; empty pieces are skipped, e.g.
                // "a,,b," yields a and b.
                val split = stored.split(Regex(queueInstance.third as String))
                if (split.isEmpty()) {
                    Log.e(
                        "FirebaseMessaging",
                        "Corrupted queue. Please check the queue contents and item separator provided"
                    )
                }
                for (item in split) {
                    if (!TextUtils.isEmpty(item)) {
                        (queueInstance.fourth as ArrayDeque<String>).add(item)
                    }
                }
            }
            return queueInstance
        }
    }
}
