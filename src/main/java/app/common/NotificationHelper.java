/*
 * Posts notifications that use the app's alarm sound. On Android O and later, sound and vibration
 * belong to channels, so createNotificationChannels makes four channels, one for each
 * sound/vibration pair, and showNotification picks one from its two flags; channel creation must
 * run before notifications are shown. Below O, the builder sets sound and vibration on each
 * notification instead.
 */
package app.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.yw.acsh2.R;

public class NotificationHelper {

    public static void createNotificationChannels(Context context) {
        // Notification channels do not exist before Android O, so there is nothing to create.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.alarm);

        // Each channel's id doubles as its visible name. Once a channel exists, the system keeps
        // its sound and vibration settings, so changing them here does not alter channels already
        // created on a device.
        NotificationChannel channel1 = new NotificationChannel("ACSH2-hasSound-hasVibration", "ACSH2-hasSound-hasVibration", NotificationManager.IMPORTANCE_HIGH);
        channel1.setSound(soundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
        channel1.enableVibration(true);
        // The pattern alternates off and on times in ms: wait 100, vibrate 200, then wait 300.
        channel1.setVibrationPattern(new long[]{100, 200, 300});
        nm.createNotificationChannel(channel1);

        NotificationChannel channel2 = new NotificationChannel("ACSH2-noSound-noVibration", "ACSH2-noSound-noVibration", NotificationManager.IMPORTANCE_HIGH);
        // A null sound makes the channel silent.
        channel2.setSound(null, null);
        channel2.enableVibration(false);
        nm.createNotificationChannel(channel2);

        NotificationChannel channel3 = new NotificationChannel("ACSH2-hasSound-noVibration", "ACSH2-hasSound-noVibration", NotificationManager.IMPORTANCE_HIGH);
        channel3.setSound(soundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
        channel3.enableVibration(false);
        nm.createNotificationChannel(channel3);

        NotificationChannel channel4 = new NotificationChannel("ACSH2-noSound-hasVibration", "ACSH2-noSound-hasVibration", NotificationManager.IMPORTANCE_HIGH);
        channel4.setSound(null, null);
        channel4.enableVibration(true);
        channel4.setVibrationPattern(new long[]{100, 200, 300});
        nm.createNotificationChannel(channel4);
    }

    public static void showNotification(Context context, String title, String text, Intent intent,
                                        int notifyId, boolean hasVibration, boolean hasSound) {
        // FLAG_IMMUTABLE is only available from Android M (API 23).
        int pendIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        }

        // With request code 0, intents that are equal apart from their extras share one
        // PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras with the latest ones,
        // including for earlier notifications still on screen.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                intent, pendIntentFlags);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The large icon is decoded from the launcher resource on every call.
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);

        Notification notification = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "ACSH2-hasSound-hasVibration";
            // Maps the flags to a channel, for example hasVibration true and hasSound false picks
            // "ACSH2-noSound-hasVibration"; both true keeps the default.
            if (!hasVibration || !hasSound) {
                if (!hasVibration && !hasSound) {
                    channelId = "ACSH2-noSound-noVibration";
                } else if (!hasVibration && hasSound) {
                    channelId = "ACSH2-hasSound-noVibration";
                } else if (hasVibration && !hasSound) {
                    channelId = "ACSH2-noSound-hasVibration";
                }
            }
            Notification.Builder builder = new Notification.Builder(context).setChannelId(channelId)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(R.drawable.ic_noti)
                    .setLargeIcon(largeIcon)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);
            notification = builder.build();
            // The channel chosen above already carries these sound and vibration settings.
            if (hasVibration) {
                notification.defaults = Notification.DEFAULT_VIBRATE;
            }
            if (hasSound) {
                notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.alarm);
            }
        } else {
            // This builder takes no channel id; it is only used below O, where channels don't
            // apply.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(R.drawable.ic_noti)
                    .setContentIntent(pendingIntent)
                    .setLargeIcon(largeIcon)
                    .setAutoCancel(true);
            if (hasVibration) {
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
            }
            if (hasSound) {
                builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.alarm));
            }

            notification = builder.build();
        }
        //显示通知
        nm.notify(notifyId, notification);
    }
}
