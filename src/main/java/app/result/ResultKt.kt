package app.result

/**
 * Creates an instance of internal marker [Result.Failure] class.
 */
@PublishedApi
@JvmName("createFailure")
internal fun createFailure(exception: Throwable): Any =
    Result.Failure(exception)

/**
 * Throws exception if the result is failure.
 */
@PublishedApi
@JvmName("throwOnFailure")
internal fun Any?.throwOnFailure() {
    // The receiver is the raw Result value; anything that is not a Failure, null included, passes
    // through.
    if (this is Result.Failure) throw exception
}
