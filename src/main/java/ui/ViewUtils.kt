/*
 * Clears a container by removing every child view it holds.
 */
package ui

import android.view.ViewGroup

object ViewUtils {
    fun removeViews(container: ViewGroup) {
        container.removeAllViews()
    }
}
