package callbacks

import cameraimpl.ImageAvailableListener
import cameraimpl.ImageReaderProxy

/** Tag 7 tells the listener in second that the reader in first has an image. */
class TaggedCallback(private val tag: Int, private val first: Any?, private val second: Any?) : ImageAvailableListener {
    override fun onImageAvailable(reader: ImageReaderProxy) {
        // The reader that fired is ignored; the listener always gets the reader held in first.
        if (tag == 7) {
            (second as ImageAvailableListener).onImageAvailable(first as ImageReaderProxy)
        }
    }
}
