/*
 * Declares StateCallbacks, an empty type that SessionRuntime carries.
 */
package camera2

class StateCallbacks
