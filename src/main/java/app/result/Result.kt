package app.result

import java.io.Serializable

/**
 * A discriminated union that encapsulates a successful outcome with a value of type [T]
 * or a failure with an arbitrary [Throwable] exception.
 */
public inline class Result<out T>
/**
 * value holds either the success value itself or a Failure wrapper.
 */
@PublishedApi
internal constructor(
    public val value: Any?
) : Serializable {

    /**
     * Returns `true` if this instance represents successful outcome.
     * In this case [isFailure] returns `false`.
     */
    public val isSuccess: Boolean get() = value !is Failure

    /**
     * Returns `true` if this instance represents failed outcome.
     * In this case [isSuccess] returns `false`.
     */
    public val isFailure: Boolean get() = value is Failure

    // exception retrieval

    /**
     * Returns the encapsulated [Throwable] exception if this instance represents [failure][isFailure] or `null`
     * if it is [success][isSuccess].
     */
    public fun exceptionOrNull(): Throwable? =
        when (value) {
            is Failure -> value.exception
            else -> null
        }

    public companion object

    /**
     * isSuccess and isFailure test only whether value is a Failure, so this class alone marks a
     * failed outcome.
     */
    internal class Failure(
        @JvmField
        val exception: Throwable
    ) : Serializable {
        /**
         * Throwable keeps identity equality, so two Failures are equal only when they wrap the
         * same exception object.
         */
        override fun equals(other: Any?): Boolean = other is Failure && exception == other.exception
        override fun hashCode(): Int = exception.hashCode()
        override fun toString(): String = "Failure($exception)"
    }
}
