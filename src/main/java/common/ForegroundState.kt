/*
 * The flag is process-wide and is not saved, so each new process starts with false.
 */
package common

/**
 * Whether ForegroundService is held by a binding rather than started.
 */
object ForegroundState {
    var isBound = false
}
