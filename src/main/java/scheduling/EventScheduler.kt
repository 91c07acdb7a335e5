/*
 * Bundles the executor, backend lookup, work planner, event store and sync guard an event
 * scheduler is built from.
 */
package scheduling

import backends.BackendLookup
import guard.SyncGuard
import store.EventStore
import workers.WorkPlanner
import java.util.concurrent.Executor

class EventScheduler(
    val executor: Executor,
    val backendLookup: BackendLookup,
    val workPlanner: WorkPlanner,
    val eventStore: EventStore,
    val syncGuard: SyncGuard
)
