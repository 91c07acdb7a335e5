/*
 * Declares LockObject, an empty class with no members of its own.
 */
package sync

class LockObject
