package flowops

import flow.ValueCollector

class ForwardingCollector(private val downstream: ValueCollector, tag: Int) : ValueCollector {
    override suspend fun emit(value: Any?) {
        downstream.emit(value)
    }
}
