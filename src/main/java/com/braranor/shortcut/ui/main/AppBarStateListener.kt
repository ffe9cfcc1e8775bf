/*
 * Shows targetView only while the AppBarLayout is fully collapsed, and hides it otherwise. Each
 * offset is sorted into a state, and onStateChanged runs only when that state differs from the
 * last one, so show and hide don't repeat on every scroll step.
 */
package com.braranor.shortcut.ui.main

import android.view.View
import com.google.android.material.appbar.AppBarLayout
import utils.DensityUtils
import kotlin.math.abs

class AppBarStateListener(private val targetView: View) : AppBarLayout.OnOffsetChangedListener {
    private var state : AppBarState = AppBarState.IDLE

    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        val newState = when {
            verticalOffset == 0 -> {
                AppBarState.EXPANDED
            }
            // Offsets grow negative as the bar scrolls up, so with a range of 200, an offset of
            // -200 counts as collapsed.
            abs(verticalOffset) >= appBarLayout.totalScrollRange -> {
                AppBarState.COLLAPSED
            }
            else -> {
                AppBarState.IDLE
            }
        }
        if(state != newState) {
            onStateChanged(appBarLayout, newState)
        }
        state = newState
    }

    private fun onStateChanged(appBarLayout: AppBarLayout, newState: AppBarState) {
        if(newState == AppBarState.COLLAPSED) {
            DensityUtils.show(targetView)
        } else {
            DensityUtils.hide(targetView)
        }
    }

    enum class AppBarState {EXPANDED, COLLAPSED, IDLE}
}
