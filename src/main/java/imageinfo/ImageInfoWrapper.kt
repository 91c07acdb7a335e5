/*
 * Exposes the timestamp of the capture result info it wraps.
 */
package imageinfo

import captureinfo.CaptureResultImageInfo

class ImageInfoWrapper(val info: CaptureResultImageInfo) {
    fun getTimestamp(): Long = info.timestamp
}
