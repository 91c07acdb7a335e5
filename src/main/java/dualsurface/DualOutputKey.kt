/*
 * Identifies a dual output by the full spec of each of its two outputs.
 */
package dualsurface

import android.graphics.Rect

data class OutputSpec(val format: Int, val cropRect: Rect, val rotationDegrees: Int, val mirroring: Boolean)

data class DualOutputKey(val primary: OutputSpec, val secondary: OutputSpec)
