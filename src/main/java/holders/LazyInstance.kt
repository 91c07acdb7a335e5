package holders

import provider.InstanceProvider

/** Asks its provider once, on the first get. */
class LazyInstance(provider: InstanceProvider) {
    /**
     * lazy is synchronized, so concurrent first gets ask once; a throwing provider is asked again.
     */
    private val value by lazy { provider.get() }

    fun get(): Any? = value
}
