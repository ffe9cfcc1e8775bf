/*
 * Posts notifications on one channel with the id "FirebasePush", either as a simple title-and-text
 * notification or as a big-picture notification, and loads remote images with Glide before
 * posting. showNotification checks its text, builds a one-shot immutable PendingIntent, and then
 * either posts at once or first loads the image URL. showNotificationAsync needs a picture URL and
 * hands work to notifyWithOptionalImage, which gets the large icon and then calls
 * notifyBigPictureFromUrl to load the picture and post. Both post methods share the static
 * notificationId counter, so ids cycle through 1 to maxNotifications. getInstance keeps one
 * instance, whose constructor creates the channel on API 26 and up.
 */
package app.shortcut;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.braranor.shortcut.App;

public class NotificationHelper {
    /**
     * Both post methods increment this counter and wrap it back to 1 once it passes
     * maxNotifications, so there are at most 10 ids and a new post replaces the notification that
     * had the same id; after id 10 the next post uses id 1.
     */
    public static int notificationId = 0;
    public static int maxNotifications = 10;
    /**
     * Volatile so that the unlocked first check in getInstance sees a fully built object.
     */
    public static volatile NotificationHelper instance;
    public NotificationManager manager;


    public NotificationHelper(Context context) {
        // Only the first context that reaches the constructor is used, because getInstance returns
        // the cached instance after that.
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This id must match the channel id passed to NotificationCompat.Builder in both post
            // methods; channels exist only from API 26.
            createChannel("FirebasePush", "FirebasePush", NotificationManager.IMPORTANCE_DEFAULT);
        }
    }

    public static NotificationHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (NotificationHelper.class) {
                if (instance == null)
                    instance = new NotificationHelper(context);
            }
        }
        return instance;
    }

    public static boolean isUrl(String url) {
        return isHttpUrl(url) || isHttpsUrl(url);
    }

    /**
     * 判断一个url是否是http
     *
     * @return true:是http的url false:不是http的url
     */
    public static boolean isHttpUrl(String urlString) {
        return urlString != null &&
                urlString.length() > 6 &&
                urlString.substring(0, 7).equalsIgnoreCase("http://");
    }

    /**
     * 判断一个url是否是https
     *
     * @return true:是https的url false:不是https的url
     */
    public static boolean isHttpsUrl(String urlString) {
        // The length check keeps substring(0, 8) in range for the same reason.
        return urlString != null &&
                urlString.length() > 7 &&
                urlString.substring(0, 8).equalsIgnoreCase("https://");
    }

    /**
     * Posts only from onResourceReady; this target handles no failed load, so a failed load posts
     * nothing.
     */
    private void loadImageThenNotify(Context context, String imageUrl, String title, String text, Uri soundUri, PendingIntent pendingIntent, int smallIcon) {
        Glide.with(context)
                .asBitmap()
                .load(imageUrl)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        postSimpleNotification(resource, context, title, text, soundUri, pendingIntent, smallIcon);
                    }

                    // Nothing is released here, because the bitmap goes straight into the
                    // notification.
                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                });
    }

    /**
     * Gets the large icon first, loaded from imageUrl or decoded from the smallIcon resource when
     * imageUrl is empty, and then passes its arguments through in position to
     * notifyBigPictureFromUrl, which loads the big picture.
     */
    private void notifyWithOptionalImage(String imageUrl, Context context, String pictureUrl, PendingIntent intent, String title, String text, String summaryText, String contentInfo, String bigContentTitle, String bigText, int smallIcon) {
        if (!TextUtils.isEmpty(imageUrl)) {
            Glide.with(context)
                    .asBitmap()
                    .load(imageUrl)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            notifyBigPictureFromUrl(resource, context, pictureUrl, intent, title, text, summaryText, contentInfo, bigContentTitle, bigText, smallIcon);
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                        }
                    });
        } else {
            // If the resource cannot be decoded to a bitmap this gives null, and
            // notifyBigPictureFromUrl then posts nothing.
            Bitmap bigIcon = BitmapFactory.decodeResource(context.getResources(), smallIcon);
            notifyBigPictureFromUrl(bigIcon, context, pictureUrl, intent, title, text, summaryText, contentInfo, bigContentTitle, bigText, smallIcon);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    public final void createChannel(String id, String name, int importance) {
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        manager.createNotificationChannel(channel);
    }

    /**
     * The second load in the chain: it fetches pictureUrl and posts only when the large icon is
     * non-null, so every big-picture notification has both bitmaps.
     */
    public final void notifyBigPictureFromUrl(Bitmap finalLargeIconBitmap, Context context, String pictureUrl, PendingIntent intent, String title, String text, String subText, String summaryText, String bigContentTitle, String bigText, int smallIcon) {
        Glide.with(context)
                .asBitmap()
                .load(pictureUrl)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        if (finalLargeIconBitmap != null) {
                            postBigPictureNotification(context, intent, title, text, subText, summaryText, bigContentTitle, bigText, finalLargeIconBitmap, resource, smallIcon);
                        }
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                });
    }

    /**
     * 展示通知栏的消息
     */
    public void showNotification(Context context, String title, String text, String imageUrl, Intent intent, int smallIcon) {
        // Both title and text are required; if either is null or empty, no notification is shown.
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(text)) {
            return;
        }
        // Every call uses request code 0; FLAG_ONE_SHOT lets the intent fire only once, and
        // FLAG_IMMUTABLE stops receivers from changing it.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Only http or https image URLs go through Glide; any other value posts at once with the
        // icon decoded from the resource.
        if (!TextUtils.isEmpty(imageUrl) && isUrl(imageUrl)) {
            // The Glide load is started through App.Companion.execute, and the notification is
            // posted later from the load callback.
            App.Companion.execute(() ->  loadImageThenNotify(context, imageUrl, title, text, soundUri, pendingIntent, smallIcon));
        } else {
            postSimpleNotification(null, context, title, text, soundUri, pendingIntent, smallIcon);
        }
    }

    public void showNotificationAsync(Context context, String imageUrl, String pictureUrl, String title, String text, String subText, String summaryText, String bigContentTitle, String bigText, Intent intent, int smallIcon) {
        // Without a picture URL nothing is posted, even when the title and text are set.
        if (TextUtils.isEmpty(pictureUrl)) {
            return;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        App.Companion.execute(() -> notifyWithOptionalImage(imageUrl, context, pictureUrl, pendingIntent, title, text, subText, summaryText, bigContentTitle, bigText, smallIcon));
    }

    /**
     * Create and show a simple notification.
     */
    public final void postSimpleNotification(Bitmap finalLargeIconBitmap, Context context, String title, String text, Uri soundUri, PendingIntent pendingIntent, int smallIcon) {
        // Increment, then wrap, so ids run 1, 2, …, 10, 1.
        notificationId++;
        if (notificationId > maxNotifications) {
            notificationId = 1;
        }
        NotificationCompat.Builder mNotify;
        // The builder takes the channel id on API 26 and up; older versions use the builder
        // without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotify = new NotificationCompat.Builder(context, "FirebasePush");
        } else {
            mNotify = new NotificationCompat.Builder(context);
        }
        mNotify.setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(pendingIntent);
        // A null bitmap, which comes from the non-URL path of showNotification, is replaced by the
        // decoded small-icon resource.
        if (null == finalLargeIconBitmap) {
            mNotify.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), smallIcon));
        } else {
            mNotify.setLargeIcon(finalLargeIconBitmap);
        }
        manager.notify(notificationId, mNotify.build());
    }

    public final void postBigPictureNotification(Context context, PendingIntent pendingIntent, String title, String text, String subText, String summaryText, String bigContentTitle, String bigText, Bitmap finalLargeIconBitmap, Bitmap finalBigPictureBitmap, int smallIcon) {
        notificationId++;
        if (notificationId > maxNotifications) {
            notificationId = 1;
        }
        NotificationCompat.Builder mNotify;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotify = new NotificationCompat.Builder(context, "FirebasePush");
        } else {
            mNotify = new NotificationCompat.Builder(context);
        }
        NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
        // When the notification is expanded it shows bigContentTitle as its title, bigText as its
        // summary line and the loaded picture.
        style.setBigContentTitle(bigContentTitle).setSummaryText(bigText).bigPicture(finalBigPictureBitmap);
        // title is used only as the ticker, text as the content title and subText as the content
        // text; DEFAULT_ALL applies the default sound, vibration and lights.
        mNotify.setLargeIcon(finalLargeIconBitmap)
                .setSmallIcon(smallIcon)
                .setTicker(title)
                .setContentInfo(summaryText)
                .setContentTitle(text)
                .setContentText(subText)
                .setStyle(style)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setContentIntent(pendingIntent);
        manager.notify(notificationId, mNotify.build());
    }

}
