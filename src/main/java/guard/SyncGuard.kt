/*
 * Declares SyncGuard, an empty type that EventScheduler takes as a dependency.
 */
package guard

class SyncGuard
