/*
 * Feeds a RecyclerView grid with installed apps. The init block loads the list on IO, copies it
 * into items on Main, reports the count to MainActivity and only then sets loaded. filter and sort
 * return early until loaded is true; after that they launch in the same scope, rebuild or reorder
 * items, and notify the whole list. While items is empty, the adapter shows one empty-state row of
 * view type 2 with span size 4; otherwise each row is an app tile that opens a preview when
 * clicked.
 */
package com.braranor.shortcut.ui.main

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.braranor.shortcut.R
import appinfo.AppEntry
import hb.EmptyViewHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import lb.PackageHelper
import util.ShareHelper
import utils.DensityUtils

class  ApkAdapter(context: MainActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * items is what the grid shows and may be filtered or reordered, while fullList keeps load
     * order and is the source for both filter and the DEFAULT sort.
     */
    val items = ArrayList<AppEntry>()
    lateinit var fullList : List<AppEntry>
    /**
     * This is set only after fullList is assigned, so it keeps filter and sort from reading the
     * lateinit fullList too early.
     */
    var loaded = false

    var scope : CoroutineScope

    init {
        // SupervisorJob stops one failed child from cancelling the scope for later filter or sort
        // calls, and the Main dispatcher means every notify runs on the UI thread.
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        scope.launch {
            fullList = withContext(Dispatchers.IO) {
                return@withContext ShareHelper.loadApps(context)
            }
            // items is filled and notified before loaded flips to true.
            items.addAll(fullList)
            notifyDataSetChanged()
            context.updateCount(fullList.size)
            loaded = true
        }
    }

    inner class AppViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imgApp: ImageView = itemView.findViewById(R.id.imgApp)
        val tvName: TextView = itemView.findViewById(R.id.tvName)
        val imgCheck: ImageView = itemView.findViewById(R.id.imgCheck)

        /**
         * bind sets this, and the click handler reads it for the preview.
         */
        lateinit var mData : AppEntry

        init {
            itemView.setOnClickListener {
                onItemClick(this@AppViewHolder, it)
            }
        }

        fun onItemClick(holder: AppViewHolder, view: View) {
            // The cast throws if the item view's context is not a MainActivity.
            val activity = holder.itemView.context as MainActivity
            activity.openPreview(holder.mData, holder.imgApp)
        }

        fun bind(info: AppEntry) {
            this.mData = info
            tvName.text = info.getLabel(itemView.context.packageManager)
            imgApp.setImageDrawable(info.getIcon(itemView.context.packageManager))
            // Holders are recycled, so the hide branch is needed to clear a check mark left over
            // from an earlier app.
            if(PackageHelper.isSelected(info.getInfo().packageName)) {
                DensityUtils.show(imgCheck)
            } else {
                DensityUtils.hide(imgCheck)
            }
        }
    }

    fun filter(context: Context, filter: String) {
        if(!loaded) {
            return
        }
        scope.launch {
            // This filters fullList, not the current items, so a shorter query brings back the
            // apps that a longer one hid. Only the matching runs on IO.
            val matches = withContext(Dispatchers.IO) {
                fullList.filter {
                    it.getLabel(context.packageManager).toString().contains(filter, true)
                }
            }
            // The list is changed back on Main, where RecyclerView reads it, and notified at once.
            synchronized(items) {
                // A blank query restores fullList, and the size check skips the copy when nothing
                // is hidden, for example 120 shown of 120.
                if(filter.isBlank()) {
                    if(items.size != fullList.size) {
                        items.clear()
                        items.addAll(fullList)
                    }
                } else {
                    // List equality compares element by element, so repeating the same query
                    // leaves items as it is, although the notify still runs.
                    if(matches != items) {
                        items.clear()
                        items.addAll(matches)
                    }
                }
            }
            notifyDataSetChanged()
        }
    }

    fun createSpanSizeLookup(): GridLayoutManager.SpanSizeLookup {
        return object : GridLayoutManager.SpanSizeLookup() {
            /**
             * The single empty row takes a span of 4, and each app tile takes 1.
             */
            override fun getSpanSize(position: Int): Int = if(items.isEmpty()) 4 else 1
        }
    }

    fun sort(context: Context, type: SortType) {
        if(!loaded) {
            return
        }
        scope.launch {
            // Unlike filter, sorting changes items in place on IO while holding the lock, and the
            // notify then runs back on Main.
            withContext(Dispatchers.IO) {
                synchronized(items) {
                    when (type) {
                        SortType.DEFAULT -> {
                            items.sortBy {
                                // DEFAULT restores load order by using each entry's index in
                                // fullList as its key.
                                return@sortBy fullList.indexOf(it)
                            }
                        }
                        SortType.BY_DATE -> {
                            // Descending install time puts the newest install first.
                            items.sortByDescending {
                                return@sortByDescending it.getInstallTime(context.packageManager)
                            }
                        }
                        else -> {
                            items.sortBy {
                                return@sortBy it.getLabel(context.packageManager).toString()
                            }
                        }
                    }
                }
            }
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        // An empty list still reports one row so the empty view can appear: 0 apps give a count of
        // 1, and 30 apps give 30.
        return if(items.isEmpty())  1 else items.size
    }

    override fun getItemViewType(position: Int): Int {
        // onCreateViewHolder relies on these same numbers, 2 for the empty view and 1 for an app
        // tile.
        return if(items.isEmpty()) 2 else 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder) {
            is ApkAdapter.AppViewHolder -> {
                holder.bind(items[position])
            }
            is EmptyViewHolder -> {
                holder.bind(loaded)
            }
        }
    }

    private fun createAppViewHolder(context: Context, parent: ViewGroup) : AppViewHolder {
        val itemView: View = LayoutInflater.from(context).inflate(R.layout.item_app_info, parent, false)
        return AppViewHolder(itemView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            2 -> EmptyViewHolder.create(parent)
            else -> createAppViewHolder(parent.context, parent)
        }
    }

    enum class SortType {
        DEFAULT, BY_DATE, BY_LETTER
    }
}
