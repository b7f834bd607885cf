/*
 * Checks whether the app may post notifications and opens the system screen where the user can
 * change that. The check treats a failed query as enabled, and the opener falls back to the app
 * details screen whenever starting the notification settings screen throws.
 */
package com.ixriza.im.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import com.ixriza.im.chat.ui.utils.UIUtils
import com.ixriza.im.client.remote.ChatManager

object NotificationUtils {
    @JvmStatic
    fun isNotificationEnabled(context: Context): Boolean {
        // Any throwable from the query is logged and reported as true, so callers treat an unknown
        // state as enabled rather than prompting the user.
        return try {
            val notificationManagerCompat = NotificationManagerCompat.from(context)
            notificationManagerCompat.areNotificationsEnabled()
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
            true
        }
    }

    @JvmStatic
    fun openNotificationSetting(context: Context) {
        try {
            val intent = Intent()
            // On Android O and later the standard app-notification-settings action and package
            // extra are set; below O the intent has no action and carries only the extras set
            // after this block.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, UIUtils.getPackageName())
                intent.putExtra(
                    "android.intent.extra.CHANNEL_ID",
                    ChatManager.getgContext().applicationInfo.uid
                )
            }
            // These extras are added on every version; if no activity accepts the intent,
            // startActivity throws and the catch below takes over.
            intent.putExtra("app_package", UIUtils.getPackageName())
            intent.putExtra("app_uid", ChatManager.getgContext().applicationInfo.uid)
            context.startActivity(intent)
        } catch (exception: Exception) {
            exception.printStackTrace()

            // The fallback opens the app's details page through a "package:" URI, which every
            // version resolves; an exception here is not caught.
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            val uri =
                Uri.fromParts("package", UIUtils.getPackageName(), null)
            intent.data = uri
            context.startActivity(intent)
        }
    }
}
