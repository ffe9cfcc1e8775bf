package com.braranor.shortcut.api

import android.os.Parcel
import android.os.Parcelable

/**
 * A picture category of the picture service: name keys the picture request and the cache, title
 * is the tab's text. A data class, so a copy restored from a Bundle finds the same cache entry.
 */
data class UmeCategory(val name: String, val title: String) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(title)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<UmeCategory> {
        override fun createFromParcel(source: Parcel): UmeCategory =
            UmeCategory(source.readString() ?: "", source.readString() ?: "")

        override fun newArray(size: Int): Array<UmeCategory?> = arrayOfNulls(size)
    }
}
