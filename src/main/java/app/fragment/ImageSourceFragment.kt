/*
 * Offers three ways to obtain a new icon image: camera, gallery or a generated text picture.
 * Camera and gallery go through ImagePicker with the host activity as the callback. The text
 * option starts TextPicActivity for a result, and a successful result carrying a "FilePath" extra
 * is turned into a File and passed to the host PreviewActivity's onImageReady. Each click also
 * logs an Analytics event.
 */
package app.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.braranor.shortcut.R
import util.Analytics
import app.shortcut.ImagePicker
import com.braranor.shortcut.ui.PreviewActivity
import com.braranor.shortcut.ui.textpic.TextPicActivity
import java.io.File

class ImageSourceFragment : BaseFragment(), View.OnClickListener {

    /**
     * Matched in onActivityResult to recognise the TextPicActivity result.
     */
    private val requestCode = 199

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val imgCamera = view.findViewById<ImageView>(R.id.imgCamera)
        val imgGallery = view.findViewById<ImageView>(R.id.imgGallery)
        val imgTextPic = view.findViewById<ImageView>(R.id.imgTextPic)
        imgCamera.setOnClickListener(this)
        imgGallery.setOnClickListener(this)
        imgTextPic.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.imgCamera -> {
                Analytics.logEvent("NewIconCamera")
                // The host activity must implement ImagePicker.ImagePickCallback, otherwise
                // this cast throws ClassCastException.
                ImagePicker.pickImage(
                    requireActivity(),
                    activity as ImagePicker.ImagePickCallback, true
                )
                return
            }
            R.id.imgGallery -> {
                Analytics.logEvent("NewIconLocalImage")
                ImagePicker.pickImage(
                    requireActivity(),
                    activity as ImagePicker.ImagePickCallback
                )
                return
            }
            else -> {
                // Any view other than the camera and gallery images lands here, which in this
                // layout is imgTextPic.
                Analytics.logEvent("NewIconTextPicture")
                // Started from the fragment so the result is delivered to this fragment's
                // onActivityResult.
                startActivityForResult(Intent(requireActivity(), TextPicActivity::class.java), requestCode)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any failure here, including a host that is not a PreviewActivity, is only printed.
        try {
            if (requestCode != this.requestCode || resultCode != Activity.RESULT_OK || data == null) return
            val imagePath = data.getStringExtra("FilePath") ?: return
            val file = File(imagePath)
            (requireActivity() as PreviewActivity).onImageReady(file)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override val layoutId: Int
        get() = R.layout.fragment_gallery
}
