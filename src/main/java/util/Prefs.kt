/*
 * Opens the app's private "prefs" store; getInt reads it through App.instance, so App.onCreate
 * must have run first.
 */
package util

import android.content.Context
import android.content.SharedPreferences
import com.braranor.shortcut.App

object Prefs {
    fun get(context: Context): SharedPreferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE)

    fun getInt(key: String, default: Int): Int = get(App.instance).getInt(key, default)
}
