/*
 * Declares WorkPlanner, an empty type that EventScheduler takes as a dependency.
 */
package workers

class WorkPlanner
