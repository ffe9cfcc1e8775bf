/*
 * Adds a suppressed exception through Java's Throwable, skipping self-suppression, which Java
 * rejects.
 */
package app.result

internal fun Throwable.addSuppressed(exception: Throwable) {
    if (this !== exception)
        (this as java.lang.Throwable).addSuppressed(exception)
}
