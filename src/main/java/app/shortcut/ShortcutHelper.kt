package app.shortcut

import android.app.AppOpsManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import com.braranor.shortcut.R
import com.braranor.shortcut.ui.ProxyActivity
import java.net.URLEncoder
import java.util.Locale

object ShortcutHelper {

    /**
     * Keys are tested in the order written and the first substring match wins; the fourth key also
     * covers a second brand string, and anything unmatched is "other".
     */
    fun getRomVendor(): String {
        val combined = (Build.MANUFACTURER + Build.BRAND).lowercase(Locale.getDefault())
        return when {
            combined.contains("xiaomi") -> "xiaomi"
            combined.contains("vivo") -> "vivo"
            combined.contains("oppo") -> "oppo"
            combined.contains("huawei") || combined.contains("honor") -> "huawei"
            else -> "other"
        }
    }

    /**
     * path reaches only the pin route, where it travels in the acceptance broadcast; any exception
     * from either route yields false.
     */
    fun addShortcut(
        context: Context,
        title: String,
        appInfo: ApplicationInfo,
        iconBitmap: Bitmap,
        path: String
    ): Boolean {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                requestPinShortcut(context, title, appInfo, iconBitmap, path)
            } else {
                sendInstallShortcutBroadcast(context, title, appInfo, iconBitmap)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    fun sendInstallShortcutBroadcast(
        context: Context,
        title: String,
        appInfo: ApplicationInfo,
        icon: Bitmap
    ): Boolean {
        // Returns true once the broadcast is sent, whether or not a launcher acts on it.
        return try {
            val encodedPackage = URLEncoder.encode(appInfo.packageName, "utf-8")
            val target = Intent(Intent.ACTION_VIEW, Uri.parse("app://shortcut.example/$encodedPackage"))
            context.sendBroadcast(Intent("com.android.launcher.action.INSTALL_SHORTCUT").apply {
                putExtra("duplicate", true)
                putExtra(Intent.EXTRA_SHORTCUT_NAME, title)
                putExtra(Intent.EXTRA_SHORTCUT_ICON, icon)
                putExtra(Intent.EXTRA_SHORTCUT_INTENT, target)
            })
            true
        } catch (_: Exception) {
            false
        }
    }

    fun requestPinShortcut(
        context: Context,
        title: String,
        appInfo: ApplicationInfo,
        icon: Bitmap,
        tempFilePath: String
    ): Boolean {
        // A missing service or a launcher without pin support gives false without any request.
        val shortcutManager = context.getSystemService(Context.SHORTCUT_SERVICE) as ShortcutManager?
        if (shortcutManager == null || !shortcutManager.isRequestPinShortcutSupported) {
            return false
        }
        val encodedPackage = URLEncoder.encode(appInfo.packageName, "utf-8")
        val target = Intent(Intent.ACTION_VIEW, Uri.parse("app://shortcut.example/$encodedPackage"))

        // The ID carries the current milliseconds, so each call creates a new shortcut rather than
        // updating an earlier one.
        val builder = ShortcutInfo.Builder(context, "shortcut" + System.currentTimeMillis())
            .setIcon(Icon.createWithBitmap(icon))
            .setShortLabel(title)
            .setIntent(target)

        // Except on devices whose manufacturer or model matches the two excluded strings, the
        // shortcut is tied to ProxyActivity's component.
        if (!Build.MANUFACTURER.equals("Google", true) && !Build.MODEL.contains("Nokia", true)) {
            builder.setActivity(ComponentName(context, ProxyActivity::class.java))
        }

        val shortcutInfo = builder.build()
        // setPackage limits delivery to this app's package; AppInfo travels as a Parcelable extra.
        val callbackIntent = Intent("ume.shortcut.installed").apply {
            setPackage("com.braranor.shortcut")
            putExtra("AppInfo", appInfo)
            putExtra("NewTitle", title)
            putExtra("IconPath", tempFilePath)
        }
        // The fixed request code with FLAG_UPDATE_CURRENT means each request replaces the extras
        // of the previous pending intent. Once the pin is accepted PreviewActivity's
        // InstalledReceiver gets this broadcast and hands title, appInfo and icon path on to
        // SuccessActivity.
        val pending = PendingIntent.getBroadcast(context, 100, callbackIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // true means only that the launcher took the request; the user's acceptance arrives later
        // through the pending broadcast.
        return shortcutManager.requestPinShortcut(shortcutInfo, pending.intentSender)
    }

    /**
     * Unrecognised vendors are treated as allowed.
     */
    fun checkShortcutPermission(context: Context): Boolean {
        return when (getRomVendor()) {
            "huawei" -> checkHuaweiShortcutPermission(context)
            "oppo" -> checkOppoShortcutPermission(context)
            "xiaomi" -> checkXiaomiShortcutPermission(context)
            "vivo" -> checkVivoShortcutPermission(context)
            else -> true
        }
    }

    /**
     * From Android 10 a vendor class is asked by reflection whether the INSTALL_SHORTCUT broadcast
     * may be sent; earlier releases use another reflective call whose result 2 means denied. A
     * missing class or method, or any other exception, counts as allowed.
     */
    fun checkHuaweiShortcutPermission(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return try {
                val permissionManagerClass = Class.forName("com.huawei.hsm.permission.PermissionManager")
                permissionManagerClass
                    .getMethod("canSendBroadcast", Context::class.java, Intent::class.java)
                    .invoke(permissionManagerClass, context, Intent("com.android.launcher.action.INSTALL_SHORTCUT")) as Boolean
            } catch (e: Exception) {
                true
            }
        }
        return try {
            val stubControllerClass = Class.forName("com.huawei.hsm.permission.StubController")
            val result = stubControllerClass
                .getDeclaredMethod("holdForGetPermissionSelection",
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    String::class.java)
                .invoke(stubControllerClass, 16777216, Binder.getCallingUid(), Binder.getCallingPid(), null)
            (result as Int) != 2
        } catch (e: Exception) {
            true
        }
    }

    /**
     * The entry with exactly four fields whose first is this app's package decides, and a second
     * field of 0 means denied. For {com.a,1,x,y}/{other,0,x,y} and package com.a the first entry
     * gives true. A missing or empty setting, no matching entry or a parse error all give true.
     */
    fun checkOppoShortcutPermission(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return true
        val rawSetting = Settings.Secure.getString(context.contentResolver, "launcher_shortcut_permission_settings")
        if (TextUtils.isEmpty(rawSetting)) return true
        try {
            // Entries are separated by "/", their fields by ","
            val entries = rawSetting.replace("{", "").replace("}", "").split("/")
            for (entry in entries) {
                val parts = entry.split(",")
                if (parts.size == 4 && parts[0].trim() == context.packageName) {
                    return parts[1].trim() != "0"
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return true
    }

    /**
     * Granted only when checkOp returns AppOpsManager.MODE_ALLOWED.
     */
    fun checkXiaomiShortcutPermission(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return true
        // A failed cast, a missing method or any other exception counts as allowed.
        return try {
            val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            val opCode = 10017
            // checkOp is hidden, so it is called through reflection
            (appOps::class.java
                .getMethod("checkOp", Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType, String::class.java)
                .invoke(appOps, opCode, Binder.getCallingUid(), context.packageName) as Int) == AppOpsManager.MODE_ALLOWED
        } catch (e: Exception) {
            e.printStackTrace()
            true
        }
    }

    /**
     * Rows are matched by this app's name as title. A row whose shortcutPermission is 16 gives
     * true; rows without one, or no rows at all, give false; a null cursor or any exception gives
     * true.
     */
    fun checkVivoShortcutPermission(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) return true
        try {
            val cursor: Cursor? = context.contentResolver.query(
                Uri.parse("content://com.bbk.launcher2.settings/favorites"),
                arrayOf("shortcutPermission"),
                "title=? ",
                arrayOf(context.resources.getString(R.string.app_name)),
                null
            )
            if (cursor != null && !cursor.isClosed) {
                while (cursor.moveToNext()) {
                    if (cursor.getString(0) == "16") {
                        cursor.close()
                        return true
                    }
                }
                cursor.close()
                return false
            }
        } catch (_: Exception) {
        }
        return true
    }

    /**
     * Same launcher intent as sendInstallShortcutBroadcast without the duplicate extra, returned
     * for the caller to send.
     */
    fun buildInstallShortcutIntent(
        context: Context,
        title: String,
        appInfo: ApplicationInfo,
        iconBitmap: Bitmap
    ): Intent {
        val encodedPackage = URLEncoder.encode(appInfo.packageName, "utf-8")
        val target = Intent(Intent.ACTION_VIEW, Uri.parse("app://shortcut.example/$encodedPackage"))
        return Intent("com.android.launcher.action.INSTALL_SHORTCUT").apply {
            putExtra(Intent.EXTRA_SHORTCUT_NAME, title)
            putExtra(Intent.EXTRA_SHORTCUT_ICON, iconBitmap)
            putExtra(Intent.EXTRA_SHORTCUT_INTENT, target)
        }
    }

    /**
     * The key is appwidget_ plus the ID, so ID 7 reads appwidget_7; null when nothing was saved.
     */
    fun getWidgetText(context: Context, widgetId: Int): String? {
        return context.getSharedPreferences("ShortcutWidget", Context.MODE_PRIVATE).getString("appwidget_$widgetId", null)
    }

    /**
     * apply() makes the value visible to readers in this process at once, while the disk write
     * finishes in the background.
     */
    fun saveWidgetText(context: Context, widgetId: Int, text: String) {
        val editor = context.getSharedPreferences("ShortcutWidget", Context.MODE_PRIVATE).edit()
        editor.putString("appwidget_$widgetId", text)
        editor.apply()
    }
}
