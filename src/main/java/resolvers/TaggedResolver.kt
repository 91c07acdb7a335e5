package resolvers

import concurrent.Completer
import concurrent.FutureResolver

/** Tag 3 completes a camera instance's shutdown once its scheduler has stopped. */
class TaggedResolver(private val tag: Int, private val target: Any?) : FutureResolver {
    override fun attachCompleter(completer: Completer): Any {
        if (tag == 3) {
            completer.set(null)
        }
        // The label is only the resolver's return value; other tags leave the future pending.
        return "TaggedResolver[$tag, $target]"
    }
}
