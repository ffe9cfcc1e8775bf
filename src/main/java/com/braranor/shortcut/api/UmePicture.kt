package com.braranor.shortcut.api

/**
 * A picture of the picture service: thumb is the URL shown in the grid, regular the URL downloaded
 * when the picture is picked.
 */
data class UmePicture(val thumb: String, val regular: String)
