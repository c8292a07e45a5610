/*
 * Declaration order sets each constant's ordinal, so comparing ordinals tells whether one level
 * includes another.
 */
package com.linkedin.audiencenetwork.core.logging

/**
 * Logcat levels, from the fewest lines to the most: a level logs itself and those declared before
 * it. DISABLED logs nothing.
 */
enum class LogcatLoggingLevel {
    DISABLED, ERROR, WARN, INFO, DEBUG
}
