/*
 * Wraps System.currentTimeMillis() in a Timestamp. Clock is open, so a subclass can supply other
 * times.
 */
package com.linkedin.audiencenetwork.core

/**
 * A point in time, in milliseconds since the epoch.
 */
data class Timestamp(val timestampInMillis: Long)

/**
 * Tells the current time.
 */
open class Clock {
    open fun getCurrentTimestamp() = Timestamp(System.currentTimeMillis())
}
