/*
 * Raises a local notification for each TechAir when its battery charge falls to 5 or lower, or
 * when its working minutes reach 30000. checkStatus remembers the last battery and working values
 * for each serial number and re-evaluates a type only when that value has changed. A sent
 * notification is remembered by serial number and type so it fires once, and a recovered value
 * removes it, which re-arms the alert. Posting goes through buildForegroundNotification, which
 * creates a channel per title and opens MainActivity on tap. The inner Notification class reads
 * its strings through the static context.
 */
package tools.manager;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import entities.TechAir;

import it.syneno.app.MainActivity;
import it.syneno.app.R;

import java.util.ArrayList;
import java.util.HashMap;

public class LocalNotificationManager {
    private static LocalNotificationManager mInstance;
    /**
     * This is static so that the nested Notification class can resolve string resources through
     * it. It holds the context from the first getInstance call.
     */
    private static Context mContext;
    private final String TAG = getClass().getName();
    /**
     * Equality ignores timestamp and name, so contains and remove match on serial number and type
     * only.
     */
    private ArrayList<Notification> notificationsSended;
    /**
     * Keyed by serial number. checkStatus treats a missing key as -1.
     */
    private HashMap<String, Integer> lastBatteryValues;
    private HashMap<String, Integer> lastWorkingValues;

    /**
     * Once the instance exists, later calls ignore their context argument.
     */
    public static LocalNotificationManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new LocalNotificationManager(context);
        }
        return mInstance;
    }

    private LocalNotificationManager(Context context) {
        mContext = context;
        this.notificationsSended = new ArrayList<>();
        this.lastBatteryValues = new HashMap<>();
        this.lastWorkingValues = new HashMap<>();

        this.notificationsSended.clear();
        this.lastBatteryValues.clear();
        this.lastWorkingValues.clear();
    }


    public void checkStatus(TechAir techAir) {
        // Disconnected devices are skipped entirely, so their stored last values remain until they
        // report again while connected.
        if (techAir.getState() == TechAir.StateTechAir.disconnected) return;

        // The -1 default means a first reading of -1 counts as unchanged, and nothing is stored or
        // notified for it.
        int battery = -1;
        if (lastBatteryValues.containsKey(techAir.getSerialNumber())) {
            battery = lastBatteryValues.get(techAir.getSerialNumber());
        }
        int workingTime = -1;
        if (lastWorkingValues.containsKey(techAir.getSerialNumber())) {
            workingTime = lastWorkingValues.get(techAir.getSerialNumber());
        }

        // Battery notification
        if (techAir.getBatteryCharge() != battery) {
            // The value is stored before the decision, so the same charge on the next call skips
            // this block.
            lastBatteryValues.put(techAir.getSerialNumber(), techAir.getBatteryCharge());
            Notification notification = new Notification();
            notification.setTechAirName(techAir.getName());
            notification.setSerialNumber(techAir.getSerialNumber());
            notification.setTimestamp(System.currentTimeMillis());
            notification.setTypeNotification(Notification.TypeNotification.battery);

            // For example, a charge of 6 removes any earlier battery entry, so a later drop to 5
            // notifies again. A charge of 5 notifies once, and a following 4 finds the entry and
            // stays silent.
            if (techAir.getBatteryCharge() > 5) {
                notificationsSended.remove(notification);
                Log.i(TAG, "remove " + notification.getTypeNotification());
            } else {

                // A charge of -1 or lower is treated as unknown and never produces a notification.
                if (notificationsSended.contains(notification) || techAir.getBatteryCharge() <= -1) {
                    Log.i(TAG, "alredy sended " + notification.getTypeNotification());
                } else {
                    buildForegroundNotification(mContext, notification);
                    notificationsSended.add(notification);
                }
            }
        }

        // WORKING TIME notification
        if (techAir.getWorkingMinutes() != workingTime) {
            lastWorkingValues.put(techAir.getSerialNumber(), techAir.getWorkingMinutes());
            Notification notification = new Notification();
            notification.setTechAirName(techAir.getName());
            notification.setSerialNumber(techAir.getSerialNumber());
            notification.setTimestamp(System.currentTimeMillis());
            notification.setTypeNotification(Notification.TypeNotification.workingHours);

            // Values under the threshold drop the entry, so crossing 30000 again re-notifies. For
            // example, 29999 re-arms the alert and 30000 fires it.
            if (techAir.getWorkingMinutes() < 30000) { // 500 ore
                notificationsSended.remove(notification);
            } else {
                if (notificationsSended.contains(notification)) {
                    Log.i(TAG, "alredy sended " + notification.getTypeNotification());
                } else {
                    buildForegroundNotification(mContext, notification);
                    notificationsSended.add(notification);
                }
            }
        }
    }

    /**
     * Posts the notification and also returns a fresh build of it.
     */
    public android.app.Notification buildForegroundNotification(Context context, Notification not) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel ID and its visible name are both the localized title, so each
            // notification type gets its own channel, created on first use.
            if (mNotificationManager.getNotificationChannel(not.getChannelId()) == null) {
                NotificationChannel notificationChannel =
                        new NotificationChannel(not.getChannelId(), not.getChannelId(), NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setDescription("");
                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(false);
                notificationChannel.setLightColor(context.getResources().getColor(R.color.colorAccent));
                notificationChannel.setShowBadge(false);
                mNotificationManager.createNotificationChannel(notificationChannel);
            }
        }

        NotificationCompat.Builder notificationBuilder;
        PendingIntent pendingIntent = null;
        Intent startIntent = new Intent(context, MainActivity.class);
        startIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // API 31 and above require an explicit mutability flag on a PendingIntent. Older versions
        // get no flags.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(context, 0, startIntent, PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, 0, startIntent, 0);
        }

        notificationBuilder = new NotificationCompat.Builder(context, not.getChannelId())
                .setAutoCancel(false)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(not.getTitle())
                .setOngoing(false)
                .setTicker("ALPINESTARS")
                .setColor(context.getResources().getColor(R.color.colorAccent))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentText(not.getContent())
                .setWhen(System.currentTimeMillis());

        // The ID is the millisecond timestamp truncated to int plus the type ordinal (0 for
        // battery, 1 for workingHours). Each post therefore usually gets a new ID rather than
        // replacing an earlier notification.
        mNotificationManager.notify(((int) not.getTimestamp()) + not.getTypeNotification().ordinal(), notificationBuilder.build());


        return notificationBuilder.build();
    }

    /**
     * Identity is the serial number and type only. Timestamp and name serve the notification ID
     * and its display.
     */
    private static class Notification {
        private long timestamp;
        private String serialNumber;
        private String techAirName;
        private TypeNotification typeNotification;

        public Notification() {

        }

        public void setSerialNumber(String s) {
            serialNumber = s;
        }

        public void setTimestamp(long time) {
            timestamp = time;
        }

        public void setTechAirName(String s) {
            techAirName = s;
        }

        public void setTypeNotification(TypeNotification t) {
            typeNotification = t;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public String getTechAirName() {
            return techAirName;
        }

        public String getSerialNumber() {
            return serialNumber;
        }

        public TypeNotification getTypeNotification() {
            return typeNotification;
        }

        public enum TypeNotification {
            battery, workingHours;
        }


        public String getChannelId() {
            // The channel ID reuses the localized title, so it follows the device language.
            return getTitle();
        }

        public String getTitle() {
            // A null type throws NullPointerException at this switch. The final empty return is
            // reached only if an enum constant has no case.
            switch (typeNotification) {
                case battery:
                    return mContext.getResources().getString(R.string.local_notification_battery_title);
                case workingHours:
                    return mContext.getResources().getString(R.string.local_notification_working_hours_title);
            }
            return "";
        }

        public String getContent() {
            // For example, the name "A" and the serial "123" give "A(123):\n" followed by the
            // content string for the type.
            String tmp = getTechAirName() + "(" + getSerialNumber() + "):\n";
            switch (typeNotification) {
                case battery:
                    tmp += mContext.getResources().getString(R.string.local_notification_battery_content);
                    return tmp;
                case workingHours:
                    tmp += mContext.getResources().getString(R.string.local_notification_working_hours_content);
                    return tmp;
            }
            return "";
        }

        @Override
        public int hashCode() {
            // This matches equals, since both use only the serial number and type. A null serial
            // number throws NullPointerException here and in equals.
            return serialNumber.hashCode() + typeNotification.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Notification)) {
                return false;
            }
            Notification n = (Notification) obj;
            if (n.getSerialNumber().equals(this.getSerialNumber()) &&
                    n.getTypeNotification() == this.typeNotification) {
                return true;
            }
            return false;
        }
    }
}
