/*
 * Pairs a capture result with its tag bundle and timestamp.
 */
package captureinfo

import cameraimpl.TagBundle

class CaptureResultImageInfo(val captureResult: Any?, val tagBundle: TagBundle, val timestamp: Long)
