/*
 * Supplies the 1.6.10 version used as Version.current.
 */
package app.result

internal fun defaultVersion() = Version(1, 6, 10)
