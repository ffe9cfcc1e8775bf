/*
 * Sealed internal base for main-thread dispatchers; only this package and module can subclass it.
 */
package dispatch.main

import kotlinx.coroutines.MainCoroutineDispatcher

internal sealed class MainDispatcherBase : MainCoroutineDispatcher()
