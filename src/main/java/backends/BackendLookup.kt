/*
 * Declares BackendLookup, an empty type that EventScheduler takes as a dependency.
 */
package backends

class BackendLookup
