package dispatch.main

import coroutine.MainThreadDispatcher

/**
 * Sealed: subclasses must be declared in this module and package.
 */
internal sealed class MainDispatcherBase : MainThreadDispatcher()
