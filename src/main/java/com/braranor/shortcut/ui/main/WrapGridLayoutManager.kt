/*
 * A GridLayoutManager whose one behavioral change is in onLayoutChildren, where an
 * IndexOutOfBoundsException thrown during layout is caught and printed instead of propagating.
 */
package com.braranor.shortcut.ui.main

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class WrapGridLayoutManager : GridLayoutManager {
    constructor(context: Context, spanCount: Int) : super(context, spanCount)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    // Swallows RecyclerView's inconsistency crash when the data changes during layout
    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            // The failing layout pass is abandoned where it stopped, and later passes run
            // normally.
            e.printStackTrace()
        }
    }
}
