/*
 * Drives PreviewActivity's four icon tabs end to end under Robolectric with native graphics, so
 * real bitmaps are drawn, compressed and decoded. Picture is served by a Python stub server
 * started per test on a free port, with ApiRepository.baseUrl pointed at it; camera, gallery and
 * text picture go through activity results; Installed and History read the shadow package manager
 * and the downloads folder. Every source ends in becomesIcon, which clears customIcon, delivers
 * the result or click, waits for a new icon and checks its colour. Shared static state (category
 * cache, baseUrl, FileProvider's root cache, media provider) is reset around each test.
 */
package app.fragment

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.shortcut.CategoryCache
import colorpicker.ColorPickerView
import com.braranor.shortcut.R
import com.braranor.shortcut.StartApp
import com.braranor.shortcut.api.ApiRepository
import com.braranor.shortcut.api.UmeCategory
import com.braranor.shortcut.ui.PreviewActivity
import com.braranor.shortcut.ui.textpic.TextPicActivity
import com.braranor.shortcut.ui.textpic.TypefaceSelectActivity
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Before
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.ServerSocket
import java.time.Duration

/** The preview's icon sources: Picture, Gallery (camera, gallery, text picture), Installed, History. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IconSourcesTest {
    /**
     * A fresh folder per test for PNGs and the stub server's picture tree.
     */
    @get:Rule val tmp = TemporaryFolder()
    /**
     * The picture server process; only the Picture tab test starts one, and reset destroys it.
     */
    private var server: Process? = null
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The real base URL, kept so reset can restore it after a test points it at the stub server.
     */
    private val url = ApiRepository.baseUrl

    /** The cache lives for the process, so other tests' categories and pictures are cleared (an empty array is a miss). */
    @Before fun clearCache() {
        CategoryCache.save(emptyArray())
        // Both categories the Picture test serves are emptied, so neither is answered from the
        // cache.
        for (c in listOf("animals", "plants")) CategoryCache.put(UmeCategory(c, c), emptyArray())
    }

    @After fun reset() {
        // Skipped when no server was started, since server is null then.
        server?.destroy()
        ApiRepository.baseUrl = url
        clearCache()
    }

    /**
     * Polls up to rounds times: each round advances the main looper's clock by 100 ms, returns as
     * soon as cond holds, else sleeps 20 ms of real time so background threads (network, decoding)
     * can progress. With the default cond it runs all rounds, 10 s of looper time for 100; it
     * never fails by itself, so callers assert again afterwards.
     */
    private fun idle(rounds: Int = 100, cond: () -> Boolean = { false }) {
        repeat(rounds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); if (cond()) return; Thread.sleep(20) }
    }

    /**
     * Writes an 8×8 PNG filled with one colour, to a new temp file unless a target file is given;
     * tests read a pixel back to tell sources apart.
     */
    private fun png(color: Int, file: File = tmp.newFile()) = file.also { f ->
        f.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Waits until a toast with that string resource's text has shown, then asserts it.
     */
    private fun toasted(id: Int) = app.getString(id).let { idle { ShadowToast.showedToast(it) }; assertTrue(ShadowToast.showedToast(it)) }

    /**
     * Binds port 0 to get an unused port and closes it again; the stub server then listens on it,
     * and in the service-down test nothing does.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    private fun preview(tab: Int): PreviewActivity {
        // The host's media store, which (like a device's) takes the crop output entry ImagePicker inserts on API 30+,
        // and refuses one whose MIME type is a wildcard.
        ShadowContentResolver.registerProviderInternal("media", object : ContentProvider() {
            override fun onCreate() = true
            override fun insert(u: Uri, v: ContentValues?): Uri {
                val type = v?.getAsString(MediaStore.MediaColumns.MIME_TYPE)
                // require throws IllegalArgumentException, so an insert with a missing or wildcard
                // MIME type fails the flow under test.
                require(type != null && '*' !in type) { "Unsupported MIME type $type" }
                // The new entry's uri is the collection uri with id 1 appended.
                return Uri.withAppendedPath(u, "1")
            }
            override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
            override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
            override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
            override fun getType(u: Uri) = null
        })
        // FileProvider caches its roots per process; each test has new storage folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Opens the preview for this app's own ApplicationInfo, then gives fragments 10 rounds to
        // settle before and after switching to the requested tab.
        val a = Robolectric.buildActivity(PreviewActivity::class.java, Intent().putExtra("AppInfo", app.applicationInfo)).setup().get()
        idle(10); a.viewPager.currentItem = tab; idle(10)
        return a
    }

    /**
     * The root view of the first attached fragment of type T; first throws if there is none.
     */
    private inline fun <reified T : BaseFragment> PreviewActivity.view() = supportFragmentManager.fragments.filterIsInstance<T>().first().requireView()

    private fun View.grid() = findViewById<RecyclerView>(R.id.recyclerView)

    /** Expects the crop request for [from], hands back the crop app's (blue) output and sees it become the icon. */
    private fun crop(a: PreviewActivity, from: Uri) {
        // Waits for the activity to start a request for result; the crop intent itself is carried
        // in that request's EXTRA_INTENT.
        idle { shadowOf(a).peekNextStartedActivityForResult() != null }
        val req = shadowOf(a).nextStartedActivityForResult.intent
        val crop = req.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("com.android.camera.action.CROP" to from, crop.action to crop.data)
        // The crop app may write the output entry: the write grant covers the intent's clip data.
        val out = crop.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // Compared as pairs, so one assertion checks both the clip data's first uri and that the
        // write flag is set.
        assertEquals(out to Intent.FLAG_GRANT_WRITE_URI_PERMISSION, crop.clipData?.getItemAt(0)?.uri to (crop.flags and Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
        // Any stream opened on out through the activity's resolver reads a blue PNG, as if the
        // crop app had written it.
        shadowOf(a.contentResolver).registerInputStream(out, png(Color.BLUE).inputStream())
        // The crop answers with an empty Intent: the picture is read from the output uri, not from
        // the returned data.
        becomesIcon(a, req, Intent(), Color.BLUE)
    }

    /** Hands [data] back for [req] and sees a picture of [color] become the icon. */
    private fun becomesIcon(a: PreviewActivity, req: Intent?, data: Intent?, color: Int, click: View? = null) {
        // Cleared so the wait below only ends on an icon produced by this result or click.
        a.customIcon = null
        // With no request, the source is a click on the given view.
        if (req != null) shadowOf(a).receiveResult(req, RESULT_OK, data) else click!!.performClick()
        idle { a.customIcon != null }
        // A single-colour source keeps that colour at the centre even if the bitmap is scaled.
        assertEquals(color, a.pickedBitmap!!.getPixel(4, 4))
        // The displayed drawable must wrap the same Bitmap object as customIcon.
        assertSame(a.customIcon, (a.imgApp.drawable as BitmapDrawable).bitmap)
    }

    @Test fun pictureTabShowsCategoriesAndCropsDownloadedPicture() {
        val dir = tmp.newFolder()
        // Builds dir/animals/0..2.png and dir/plants/0..1.png, all red, which the server lists as
        // two categories.
        for ((c, n) in listOf("animals" to 3, "plants" to 2)) repeat(n) { png(Color.RED, File(File(dir, c).apply { mkdir() }, "$it.png")) }
        val port = freePort()
        server = ProcessBuilder("python3", "stubs/picture-server/server.py", "--dir", "$dir", "--port", "$port").redirectError(ProcessBuilder.Redirect.DISCARD).start()
        // Blocks until the server prints its first line on stdout, taken as the sign it is ready;
        // its stderr is discarded.
        server!!.inputStream.bufferedReader().readLine()
        ApiRepository.baseUrl = "http://localhost:$port/"
        val a = preview(0)
        val p = a.supportFragmentManager.fragments.filterIsInstance<PictureFragment>()[0]
        val tabs = p.requireView().findViewById<TabLayout>(R.id.subTabLayout)
        // Categories arrive asynchronously; waits for both tabs and both child page fragments.
        idle { tabs.tabCount == 2 && p.childFragmentManager.fragments.size == 2 }
        assertEquals(listOf("animals", "plants"), (0..1).map { "${tabs.getTabAt(it)!!.customView!!.findViewById<TextView>(R.id.tvTitle).text}" })
        val grids = p.childFragmentManager.fragments.map { it.requireView().grid() }
        val grid = grids[0]
        // Read lazily, since tiles bind after the adapter has its items.
        val thumb = { grid.getChildAt(0)?.findViewById<ImageView>(R.id.imgPicture)?.drawable }
        // The grids must report 3 and 2 items, matching the files written above, and the first
        // thumbnail must be a loaded bitmap.
        idle { grids.map { it.adapter!!.itemCount } == listOf(3, 2) && thumb() is BitmapDrawable }
        assertEquals(listOf(3, 2), grids.map { it.adapter!!.itemCount })
        assertTrue(thumb() is BitmapDrawable)
        grid.getChildAt(0).performClick()
        val url = "http://localhost:$port/images/animals/0.png"
        // The download is expected in Downloads, named by the url's String.hashCode plus .png, so
        // the test computes the same name.
        val file = File(a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "${url.hashCode()}.png")
        // The crop must get the download through the app's FileProvider download path, not as a
        // file uri.
        val uri = Uri.parse("content://com.braranor.shortcut.fileprovider/download/${file.name}")
        crop(a, uri)
        assertEquals(Color.RED, BitmapFactory.decodeFile("$file").getPixel(0, 0))
        // After overwriting the cached file and tapping again, the crop gets the same uri and the
        // content stays "cached", so an existing download is reused rather than fetched again.
        file.writeText("cached")
        grid.getChildAt(0).performClick()
        crop(a, uri)
        assertEquals("cached", file.readText())
        // After a swipe to the second page, a tap on the first tab goes back to it.
        val pager = p.requireView().findViewById<ViewPager>(R.id.subViewPager)
        pager.currentItem = 1; idle(5)
        tabs.getTabAt(0)!!.view.performClick(); idle(5)
        assertEquals(0, pager.currentItem)
    }

    @Test fun pictureTabWithServiceDownShowsLoadPicFailed() {
        // A free port with no listener makes every request fail, which must surface as the
        // load_pic_failed toast.
        ApiRepository.baseUrl = "http://localhost:${freePort()}/"
        preview(0)
        toasted(R.string.load_pic_failed)
    }

    @Test fun cameraAndGalleryResultsAreCroppedIntoTheIcon() {
        val a = preview(1)
        a.view<ImageSourceFragment>().findViewById<View>(R.id.imgCamera).performClick(); idle(10)
        // The camera request is a plain ACTION_IMAGE_CAPTURE with an output uri the activity
        // chose; that uri is what the crop must then receive.
        val cam = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.action)
        val shot = cam.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // An empty result intent: the photo is read from EXTRA_OUTPUT.
        shadowOf(a).receiveResult(cam, RESULT_OK, Intent())
        crop(a, shot)
        a.view<ImageSourceFragment>().findViewById<View>(R.id.imgGallery).performClick(); idle(10)
        val pick = shadowOf(a).nextStartedActivityForResult.intent
        // The gallery request wraps an ACTION_PICK intent in EXTRA_INTENT.
        assertEquals(Intent.ACTION_PICK, pick.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        val img = Uri.parse("content://media/external/images/media/7")
        // For the gallery, the picked uri comes back as the result data and is what gets cropped.
        shadowOf(a).receiveResult(pick, RESULT_OK, Intent().setData(img))
        crop(a, img)
    }

    @Test fun belowAndroid11ALaterCancelledPickKeepsTheDeliveredCrop() {
        val a = preview(1)
        // SDK_INT is lowered after the activity is built, so only the flow that follows sees
        // Android 10.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.Q)
        a.view<ImageSourceFragment>().findViewById<View>(R.id.imgCamera).performClick(); idle(10)
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, RESULT_OK, Intent()); idle(10)
        val req = shadowOf(a).nextStartedActivityForResult.intent
        // Below Android 11 the crop app writes the file that the output uri names.
        val out = png(Color.BLUE, File(req.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.path!!))
        becomesIcon(a, req, Intent(), Color.BLUE)
        a.view<ImageSourceFragment>().findViewById<View>(R.id.imgGallery).performClick(); idle(10)
        // A cancelled gallery pick with null data; the file from the earlier crop must survive it.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, RESULT_CANCELED, null)
        assertTrue(out.exists())
    }

    @Test fun textPictureWithColoursAndTypefaceBecomesTheIcon() {
        val a = preview(1)
        a.view<ImageSourceFragment>().findViewById<View>(R.id.imgTextPic).performClick()
        val req = shadowOf(a).nextStartedActivityForResult.intent
        // TextPicActivity is built from the very intent the preview sent, so its result can be
        // handed back for req.
        val t = Robolectric.buildActivity(TextPicActivity::class.java, req).setup().get()
        t.findViewById<EditText>(R.id.etContent).setText("Hi")
        val tv = t.findViewById<TextView>(R.id.tvContent)
        assertEquals("Hi", "${tv.text}")
        // Background blue, text yellow: each button opens a dialog whose ColorPickerView gets the
        // colour, then the positive button confirms it.
        for ((id, c) in listOf(R.id.btnFontBg to Color.BLUE, R.id.btnFontColor to Color.YELLOW)) {
            t.findViewById<View>(id).performClick()
            val d = ShadowAlertDialog.getLatestAlertDialog()
            (d.findViewById<ViewGroup>(android.R.id.custom).getChildAt(0) as ColorPickerView).pick(c)
            d.getButton(BUTTON_POSITIVE).performClick(); idle(10)
        }
        assertEquals(Color.YELLOW, tv.currentTextColor)
        assertEquals(Color.BLUE, t.findViewById<CardView>(R.id.cardView).cardBackgroundColor.defaultColor)
        // Typeface: a file that is not a font is refused, a built-in face is applied.
        t.findViewById<View>(R.id.btnFontType).performClick()
        val tfReq = shadowOf(t).nextStartedActivityForResult.intent
        val s = Robolectric.buildActivity(TypefaceSelectActivity::class.java, tfReq).setup().get()
        s.findViewById<View>(R.id.pickTtf).performClick()
        val notFont = Uri.fromFile(tmp.newFile().apply { writeText("not a font") })
        // A plain text file chosen as a font must be refused with the typeface tip toast, and the
        // selector must stay open.
        shadowOf(s).receiveResult(shadowOf(s).nextStartedActivityForResult.intent, RESULT_OK, Intent().setData(notFont))
        toasted(R.string.typeface_tips)
        assertFalse(s.isFinishing)
        // Picking the built-in serif face sets the selector's result, which is handed back to
        // TextPicActivity for tfReq.
        s.findViewById<View>(R.id.serifTF).performClick()
        shadowOf(t).receiveResult(tfReq, RESULT_OK, shadowOf(s).resultIntent)
        assertEquals(Typeface.SERIF, tv.typeface)
        idle(10)
        t.findViewById<View>(R.id.btnDone).performClick()
        val out = shadowOf(t).resultIntent
        // The text picture comes back as a file path in the FilePath extra.
        val file = File(out.getStringExtra("FilePath")!!)
        // Bytes 1 to 3 of the PNG signature are the ASCII letters PNG.
        assertEquals("PNG", String(file.readBytes(), 1, 3))
        val pic = BitmapFactory.decodeFile("$file")
        // Scanning every pixel for yellow avoids depending on where the glyphs fall.
        assertTrue(IntArray(pic.width * pic.height).also { pic.getPixels(it, 0, pic.width, 0, 0, pic.width, pic.height) }.contains(Color.YELLOW))
        // The same result intent goes back to the preview, whose icon centre is the blue
        // background.
        becomesIcon(a, req, out, Color.BLUE)
    }

    @Test fun installedTabTapMakesThatAppsIconTheIcon() {
        StartApp.installApp("Maps")
        // The Maps icon is solid green, so the icon picked from the grid can be told by colour.
        shadowOf(app.packageManager).setUnbadgedApplicationIcon("com.example.maps", ColorDrawable(Color.GREEN))
        val a = preview(2)
        val grid = a.view<InstalledFragment>().grid()
        idle { grid.childCount > 0 }
        val item = (0 until grid.childCount).map { grid.getChildAt(it) }
            .single { (grid.getChildViewHolder(it) as InstalledAdapter.InstalledViewHolder).apk.getInfo().packageName == "com.example.maps" }
        becomesIcon(a, null, null, Color.GREEN, item)
    }

    @Test fun historyListsSavedIconsNewestFirstAndTapReusesOne() {
        val dir = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "shortcut").apply { mkdirs() }
        // The older file gets a fixed past modification time while b.png keeps the current one, so
        // b.png is newer.
        val old = png(Color.RED, File(dir, "a.png")).apply { setLastModified(1_000_000_000L) }
        val new = png(Color.GREEN, File(dir, "b.png"))
        val a = preview(3)
        val grid = a.view<HistoryFragment>().grid()
        idle { grid.childCount == 2 }
        // The adapter's files must be ordered newest first.
        assertEquals(listOf(new, old), (grid.adapter as FileAdapter).files)
        // The first tile is the newest, green file.
        becomesIcon(a, null, null, Color.GREEN, grid.getChildAt(0))
    }
}
