/*
 * Shows a drop-down menu under an anchor view, listing the entries of a string array resource in a
 * RecyclerView inside a PopupWindow. showMenu builds a new window and adapter on each call and
 * keeps the window in a field so the inner holder class can reach it. A row click dismisses the
 * popup first, then opens the policy screen, the about screen or the rating panel according to the
 * row's adapter position.
 */
package app.dialog

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.fragment.GridSpacingDecoration
import utils.DensityUtils
import com.braranor.shortcut.R
import com.braranor.shortcut.ui.setting.AboutActivity
import com.braranor.shortcut.ui.setting.PolicyActivity

class MainMenuPopup {

    /**
     * Replaced on every showMenu call; MenuHolder dismisses whichever window was built last.
     */
    private var popupWindow: PopupWindow? = null

    fun showMenu(context: Context, anchor: View) {
        popupWindow = PopupWindow(context)
        popupWindow!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Inflated with a null root because the popup window, not a view group, hosts this
        // content.
        val view = LayoutInflater.from(context).inflate(R.layout.popwindow_list, null, false)

        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.addItemDecoration(GridSpacingDecoration(DensityUtils.dpToPx(12f)))
        recyclerView.adapter = MenuAdapter(context)

        popupWindow!!.contentView = view
        // A value of -1 keeps the platform's default popup animation, whereas 0 would turn
        // animation off.
        popupWindow!!.animationStyle = -1
        popupWindow!!.isOutsideTouchable = true
        // Focusable lets the popup receive Back and, together with outside touches, be closed
        // without choosing an item.
        popupWindow!!.isFocusable = true

        popupWindow!!.showAsDropDown(anchor)
    }


    internal inner class MenuHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        /**
         * The cast requires the root of item_pop_menu to be a TextView, or holder creation throws
         * a ClassCastException.
         */
        val label: TextView = itemView as TextView

        init {
            itemView.setBackgroundResource(R.drawable.txt_item_selector_yellow)
            label.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            popupWindow?.dismiss()

            // Menu entries: 0 = privacy policy, 1 = about, anything else = rating
            when (adapterPosition) {
                0 -> openPolicy(view.context)
                1 -> openAbout(view.context)
                else -> {
                    // The cast needs the row's context to be an Activity, since RatingDialog
                    // attaches itself to that activity's window.
                    openRating(view.context as Activity)
                }
            }
        }

        private fun openAbout(context: Context) {
            context.startActivity(Intent(context, AboutActivity::class.java))
        }

        private fun openPolicy(context: Context) {
            context.startActivity(Intent(context, PolicyActivity::class.java))
        }

        private fun openRating(activity: Activity) {
            RatingDialog(activity).show()
        }
    }

    internal inner class MenuAdapter(context: Context) : RecyclerView.Adapter<MenuHolder>() {

        /**
         * Row order follows the array order, which must line up with the positions onClick maps to
         * screens.
         */
        private val items: Array<String> = context.resources.getStringArray(R.array.main_menu)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_pop_menu, parent, false)
            return MenuHolder(v)
        }

        override fun onBindViewHolder(holder: MenuHolder, position: Int) {
            holder.label.text = items[position]
        }

        override fun getItemCount(): Int {
            return items.size
        }
    }

}
