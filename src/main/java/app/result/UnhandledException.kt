/*
 * Open unchecked exception without a message, which other exception types may subclass.
 */
package app.result

internal open class UnhandledException : RuntimeException()
