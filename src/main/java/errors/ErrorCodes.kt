/*
 * Error codes handed to a geolocator ErrorCallback.
 */
package errors

enum class ErrorCodes { errorWhileAcquiringPosition }
