/*
 * Unchecked exception type that can be thrown with or without a message.
 */
package app.result

internal class DetailedException: RuntimeException {
    constructor() : super()

    constructor(message: String) : super(message)
}
