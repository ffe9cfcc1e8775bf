/*
 * Obtains one image from the camera, the gallery or a given URI, can pass it through a system crop
 * activity, and hands the result to an ImagePickCallback as a local file. pickImage and
 * pickAndCrop attach one headless ImagePickFragment per activity under a fixed tag and call into
 * it. The fragment stores the request in its fields; if it is not attached yet, it sets
 * pendingLaunch and replays the request from onActivityCreated. Results return through
 * onActivityResult by request code: 194 for camera, 195 for gallery and 196 for crop. The first
 * two either start a crop or compress to a cached JPEG; the crop result comes from a file or, from
 * Android 11, is copied out of a MediaStore entry.
 */
package app.shortcut

import android.app.Activity
import android.content.ClipData
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

object ImagePicker {

    /**
     * Implemented by the caller and invoked at most once per successful result, with either a
     * compressed cache file or the crop output.
     */
    interface ImagePickCallback {
        fun onImageReady(file: File)
    }

    class ImagePickFragment : Fragment() {

        var callback: ImagePickCallback? = null
        /**
         * Chooses the camera branch in launchPicker; cropImageFrom forces it to false.
         */
        var fromCamera = false
        var shouldCrop = false
        /**
         * 0 for camera, 1 for gallery, 2 for cropping a given URI; onActivityCreated reads it to
         * decide which request to replay.
         */
        var pickMode = 0
        /**
         * Set when a request arrives before the fragment is added; onActivityCreated clears it and
         * replays the stored request once.
         */
        var pendingLaunch = false
        /**
         * Path chosen by startCrop for the crop output, passed to the crop activity only before
         * Android 11; cleared once delivered, deleted on a result that is not RESULT_OK.
         */
        var cropOutputFile: File? = null
        /**
         * MediaStore entry receiving the crop output from Android 11; read only when
         * cropOutputFile does not exist.
         */
        var cropResultUri: Uri? = null
        /**
         * Source image: the camera's FileProvider target, the gallery's returned URI or the
         * caller's URI; read by startCrop and loadAndCompressImage.
         */
        var imageUri: Uri? = null
        val viewCache = mutableMapOf<Int, View>()

        /**
         * Stores the request in the fields before anything else, so a deferred launch from
         * onActivityCreated can replay it with the same arguments.
         */
        fun launchPicker(fromCam: Boolean, crop: Boolean, cb: ImagePickCallback?) {
            fromCamera = fromCam
            shouldCrop = crop
            pickMode = if (fromCam) 0 else 1
            callback = cb
            // Not attached yet: launch once the activity is created
            if (!isAdded) {
                pendingLaunch = true
                return
            }
            try {
                if (fromCamera) {
                    // Without an activity the camera request is dropped with no toast and no
                    // callback.
                    if (activity == null) return
                    val tempFile = File(
                        requireActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                        System.currentTimeMillis().toString() + ".jpeg"
                    )
                    // The authority is the package name plus .fileprovider and must match a
                    // declared FileProvider; getUriForFile throws for a file outside its paths,
                    // and the catch below turns that into the toast.
                    imageUri = FileProvider.getUriForFile(
                        requireActivity(),
                        requireActivity().packageName + ".fileprovider",
                        tempFile
                    )
                    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    // The camera stores the full picture at imageUri and returns no image data,
                    // which is why the 194 branch reads imageUri instead of the result intent.
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
                    startActivityForResult(intent, 194)
                } else {
                    val galleryIntent = Intent(
                        Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    )
                    startActivityForResult(
                        Intent.createChooser(galleryIntent, "Pick photo"),
                        195
                    )
                }
            } catch (_: Exception) {
                // Any exception from either branch, including a missing camera app, shows this
                // same message.
                Toast.makeText(context, "No Gallery app found!", Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * pickMode 2 with the caller's URI in imageUri makes a deferred launch in
         * onActivityCreated go to startCrop instead of re-running launchPicker.
         */
        fun cropImageFrom(uri: Uri, cb: ImagePickCallback?) {
            fromCamera = false
            shouldCrop = true
            callback = cb
            pickMode = 2
            imageUri = uri
            if (!isAdded) {
                pendingLaunch = true
                return
            }
            startCrop(imageUri!!)
        }

        /**
         * Both picker results and the crop-only entry point end here, and the chooser result
         * returns as 196. The File only names a path and creates nothing, so onActivityResult can
         * test exists() to learn whether the crop app wrote it.
         */
        fun startCrop(uri: Uri) {
            try {
                val cropFile = File(
                    requireActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                    (System.currentTimeMillis().toString() + ".jpeg")
                )
                cropOutputFile = cropFile
                val cropUri = Uri.fromFile(cropFile)

                val intent = Intent("com.android.camera.action.CROP")
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.setDataAndType(uri, "image/*")
                intent.putExtra("crop", "true")
                intent.putExtra("rotate", "true")
                // Together with outputX and outputY this requests a square 192 by 192 result.
                intent.putExtra("aspectX", 1)
                intent.putExtra("aspectY", 1)
                intent.putExtra("outputX", 192)
                intent.putExtra("outputY", 192)
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri)
                } else {
                    // From Android 11 the crop result goes to a MediaStore entry
                    cropResultUri = createCropOutputUri()
                    // If insert returned null this dereference throws and the catch below shows
                    // the crop toast.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, cropResultUri!!)
                    // The write grant covers the intent's clip data, so the crop app may store
                    // into the entry.
                    intent.clipData = ClipData.newRawUri(null, cropResultUri)
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                }
                intent.putExtra("outputFormat", "JPEG")
                intent.putExtra("scale", true)
                intent.putExtra("noFaceDetection", true)
                intent.putExtra("return-data", false)
                startActivityForResult(Intent.createChooser(intent, "Crop picture"), 196)
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(context, "No crop app found!", Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * A null input stream still returns the empty temp file; any exception returns null, and
         * the 196 branch then delivers nothing.
         */
        fun copyUriToFile(uri: Uri): File? {
            try {
                val tempFile = File.createTempFile("temp", ".jpeg", requireActivity().externalCacheDir)
                val inputStream = requireActivity().contentResolver.openInputStream(uri)
                tempFile.outputStream().use { inputStream?.copyTo(it) }
                inputStream?.close()
                return tempFile
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }
        }

        /**
         * Creates an empty MediaStore image row under Pictures/CROP, named crop_ plus the current
         * milliseconds, and returns its URI, or null if the resolver refuses the insert.
         */
        fun createCropOutputUri(): Uri? {
            val values = ContentValues()
            val fileName = "crop_" + System.currentTimeMillis() + ".jpg"
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            values.put(MediaStore.Images.Media.TITLE, fileName)
            values.put(
                MediaStore.Images.Media.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + File.separatorChar + "CROP"
            )
            return requireActivity().contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                values
            )
        }

        /**
         * The cache name comes from the URI string's hash, so the same URI always maps to the same
         * file; a hash of -1 gives ffffffff.jpeg. An undecodable stream yields a null bitmap that
         * throws in saveCompressedJpeg, which onActivityResult swallows.
         */
        fun loadAndCompressImage() {
            val bitmap = requireActivity().contentResolver.openInputStream(imageUri!!).use {
                BitmapFactory.decodeStream(it)
            }
            val cacheFile = File(
                requireActivity().externalCacheDir,
                Integer.toHexString(imageUri.toString().hashCode()) + ".jpeg"
            )
            saveCompressedJpeg(cacheFile, bitmap)
            callback?.onImageReady(cacheFile)
        }

        fun saveCompressedJpeg(outFile: File, bitmap: Bitmap?): File {
            // An existing file is returned untouched, so a URI handled before is not re-encoded.
            if (outFile.exists()) return outFile
            outFile.createNewFile()
            var quality = 100
            val baos = ByteArrayOutputStream()
            bitmap!!.compress(Bitmap.CompressFormat.JPEG, quality, baos)
            // Lower the quality until the image is at most 300 KB
            while (baos.toByteArray().size / 1024 > 300) {
                // Each pass discards the previous encoding and re-encodes, then lowers quality by
                // 10. The check uses whole KB: 310,000 bytes counts as 302 and loops, 307,199
                // bytes counts as 299 and stops.
                baos.reset()
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos)
                quality -= 10
            }
            // Only the final encoding left in the buffer reaches the file.
            val fos = FileOutputStream(outFile)
            baos.writeTo(fos)
            baos.close()
            fos.close()
            bitmap.recycle()
            return outFile
        }

        /**
         * Returns a FileProvider URI for the copy under the same authority the camera path uses.
         */
        fun copyToTempFileUri(uri: Uri): Uri {
            val tempFile = File.createTempFile("temp", ".jpeg", requireActivity().externalCacheDir)
            val inputStream = requireActivity().contentResolver.openInputStream(uri)
            FileOutputStream(tempFile).use { inputStream?.copyTo(it) }
            inputStream?.close()
            return FileProvider.getUriForFile(
                requireActivity(),
                requireActivity().packageName + ".fileprovider",
                tempFile
            )
        }

        /**
         * A camera or gallery request reruns launchPicker with the stored flags; a crop request
         * that still has its URI goes straight to startCrop.
         */
        override fun onActivityCreated(savedInstanceState: Bundle?) {
            super.onActivityCreated(savedInstanceState)
            if (pendingLaunch) {
                pendingLaunch = false
                if (pickMode != 2 || imageUri == null) {
                    launchPicker(fromCamera, shouldCrop, callback)
                    return
                }
                if (pickMode == 1) {
                    imageUri = copyToTempFileUri(imageUri!!)
                }
                startCrop(imageUri!!)
            }
        }

        /**
         * Every exception, including a missing gallery result at data!!, is swallowed with no
         * callback and no message.
         */
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            try {
                // Any cancelled or failed result, whatever its request code, deletes a crop file
                // already written, and the callback is not told.
                if (resultCode != Activity.RESULT_OK) {
                    val cropFile = cropOutputFile
                    if (cropFile != null && cropFile.exists()) {
                        cropOutputFile?.delete()
                    }
                    return
                }
                when (requestCode) {
                    194 -> {
                        // The camera wrote to imageUri, so it is the source for both the crop and
                        // the direct path.
                        if (shouldCrop) {
                            startCrop(imageUri!!)
                        } else {
                            loadAndCompressImage()
                        }
                    }
                    195 -> {
                        imageUri = data!!.data
                        if (shouldCrop) {
                            startCrop(imageUri!!)
                        } else {
                            loadAndCompressImage()
                        }
                    }
                    196 -> {
                        // A file written at cropOutputFile is delivered as it is; otherwise the
                        // Android 11 MediaStore entry is copied into a temp file first.
                        val cropFile = cropOutputFile
                        if (cropFile != null && cropFile.exists()) {
                            // Delivered, so a later cancelled result no longer deletes it.
                            cropOutputFile = null
                            callback?.onImageReady(cropFile)
                        } else {
                            cropResultUri?.let { uri ->
                                copyUriToFile(uri)?.let { tempFile ->
                                    callback?.onImageReady(tempFile)
                                }
                            }
                        }
                    }
                }
            } catch (_: Exception) {
            }
        }

        override fun onDestroy() {
            // Drops the caller's callback so the fragment does not keep it past destruction.
            callback = null
            super.onDestroy()
        }

        override fun onDestroyView() {
            super.onDestroyView()
            clearViewCache()
        }

        fun clearViewCache() {
            viewCache.clear()
        }
    }

    /**
     * commit() runs later, so a newly added fragment is not attached yet when launchPicker runs
     * and the request goes through pendingLaunch. By default this opens the gallery with cropping
     * on. Another fragment type under this tag would fail the cast.
     */
    fun pickImage(
        activity: FragmentActivity,
        callback: ImagePickCallback?,
        fromCamera: Boolean = false,
        shouldCrop: Boolean = true
    ) {
        var fragment = activity.supportFragmentManager.findFragmentByTag("ImagePickTag")
        if (fragment == null) {
            fragment = ImagePickFragment()
            activity.supportFragmentManager.beginTransaction().add(fragment, "ImagePickTag").commit()
        }
        (fragment as ImagePickFragment).launchPicker(fromCamera, shouldCrop, callback)
    }

    /**
     * Same fragment lookup as pickImage, but starts a crop of the given URI.
     */
    fun pickAndCrop(activity: FragmentActivity, uri: Uri, callback: ImagePickCallback?) {
        var fragment = activity.supportFragmentManager.findFragmentByTag("ImagePickTag")
        if (fragment == null) {
            fragment = ImagePickFragment()
            activity.supportFragmentManager.beginTransaction().add(fragment, "ImagePickTag").commit()
        }
        (fragment as ImagePickFragment).cropImageFrom(uri, callback)
    }
}
