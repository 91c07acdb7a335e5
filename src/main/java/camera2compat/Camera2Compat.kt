package camera2compat

class SessionOptions

class CameraConfig(val cameraId: String, val sessionType: Int)

/**
 * isSupported treats null, as QuirkRegistry.find gives for an unknown camera id, like an empty
 * set.
 */
object DeviceFeatureSet {
    /** Supported when the camera has listed features. */
    @JvmStatic
    fun isSupported(features: Set<String>?): Boolean = !features.isNullOrEmpty()
}
