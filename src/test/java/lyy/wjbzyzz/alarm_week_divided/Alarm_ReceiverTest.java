/*
 * Checks how the app arms its single wake-up alarm and what happens when that alarm fires. Alarm
 * rows are written straight into user_info, the broadcasts the app listens for are sent, and the
 * test reads back the one alarm that the shadow AlarmManager holds. Every test first fixes the
 * device clock with localHour or localMinute, so that "still ahead today" and "already passed" are
 * known. Most checks go through next, which replaces the rows, broadcasts addAlarm and returns the
 * armed alarm as "days HH:mm #curpos". The curpos is the alarm's cursor position in user_info, so
 * the third row given to next reports #3.
 */
package lyy.wjbzyzz.alarm_week_divided;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class Alarm_ReceiverTest extends AppDriver {
    /**
     * The app's receivers and service arm through this system service, so its shadow shows
     * everything they scheduled.
     */
    final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    /** Replaces the alarms with these, each "time date week", switched on. */
    void alarms(String... alarms) {
        // Rows are deleted one at a time from cursor position 1 until only the week record at
        // position 0 is left; if the table has no rows at all, the loop does nothing. Each
        // argument must have three space-separated fields, or f[2] throws.
        DBHelper db = new DBHelper(app);
        while (count() > 1) db.deleteById("user_info", Integer.parseInt(value(1, "id")));
        for (String alarm : alarms) {
            String[] f = alarm.split(" ");
            ContentValues cv = new ContentValues();
            cv.put("time", f[0]);
            // The date field is either a Sunday-first weekday mask such as 1111111 or a yyyyMMdd
            // date for a one-off; the week field is 1 for every week, 2 for single weeks and 3 for
            // double weeks.
            cv.put("date", f[1]);
            cv.put("week", f[2]);
            cv.put("ring", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString());
            cv.put("volume", "80");
            cv.put("vibra", "1");
            cv.put("switch", "1");
            db.insert("user_info", cv);
        }
    }

    void broadcast(Intent intent) {
        // The receiver runs on the main looper, so the looper must be drained before the scheduled
        // alarms are read.
        app.sendBroadcast(intent);
        idle();
    }

    Intent addAlarm() {
        return new Intent("lyy.wjbzyzz.alarm_week_divided").putExtra("msg", "addAlarm");
    }

    /** The armed alarm as "days-from-today HH:mm #curpos", or "none". */
    String armed() {
        // There must be exactly one pending alarm, of type RTC_WAKEUP, with request code 211 and
        // msg Alarm_Start, so a second alarm left scheduled fails the test instead of being
        // ignored.
        List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        if (alarms.isEmpty()) return "none";
        assertEquals(1, alarms.size());
        ScheduledAlarm alarm = alarms.get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(211, shadowOf(alarm.operation).getRequestCode());
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("Alarm_Start", intent.getStringExtra("msg"));
        // The trigger time is read in the zone set by localMinute, so an alarm for the first row
        // tomorrow at 11:00 reads "1 11:00 #1".
        LocalDateTime at = LocalDateTime.ofInstant(Instant.ofEpochMilli(alarm.triggerAtTime), ZoneId.systemDefault());
        return ChronoUnit.DAYS.between(LocalDate.now(), at.toLocalDate())
                + String.format(" %02d:%02d #", at.getHour(), at.getMinute()) + intent.getStringExtra("curpos");
    }

    String next(String... rows) {
        alarms(rows);
        broadcast(addAlarm());
        return armed();
    }

    void week(int number) {
        // Writes week n dated this week's Sunday, in the same "n-yyyy-MM-dd" form the app itself
        // stores.
        update(0, "cur_week", number + "-" + sunday(0));
    }

    @Test
    public void ownBootMountAndServiceEndBroadcastsArmTheNextAlarm() throws Exception {
        // At 12:00 a daily 13:00 alarm is still ahead, so each trigger should arm day 0.
        localHour(12);
        assertEquals("0 13:00 #1", next("13:00 1111111 1"));
        // Each step writes a new time before its trigger, so a changed result shows that this
        // trigger re-armed the alarm, not that the earlier alarm stayed in place.
        alarms("13:10 1111111 1");
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("0 13:10 #1", armed());

        alarms("13:20 1111111 1");
        Intent mounted = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/sdcard"));
        // The media-mounted receiver is found through the manifest and there must be exactly one;
        // it is created by reflection and its onReceive is called directly.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(mounted, 0);
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, mounted);
        assertEquals("0 13:20 #1", armed());

        alarms("13:30 1111111 1");
        // Destroying the service must also leave the next alarm armed.
        Robolectric.buildService(Alarm_Service.class).create().destroy();
        idle();
        assertEquals("0 13:30 #1", armed());
    }

    @Test
    public void nextAlarmFollowsWeekdaysWeekParityAndOneOffDates() throws Exception {
        localHour(12);
        int weekday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. On a Wednesday (4) this gives
        // "000" + "1" + "000" = 0001000, a mask for today only.
        String today = "0000000".substring(0, weekday - 1) + "1" + "0000000".substring(weekday);
        // The earliest time still ahead today wins; a passed one rings from tomorrow.
        assertEquals("0 13:00 #3", next("11:00 1111111 1", "14:00 " + today + " 1", "13:00 " + today + " 1"));
        // At 12:00 both 11:00 and 10:00 have passed, so the daily 11:00 alarm rings tomorrow.
        assertEquals("1 11:00 #1", next("11:00 1111111 1", "10:00 " + today + " 1"));
        // This week has none left: the same weekday next week.
        assertEquals("7 11:00 #1", next("11:00 " + today + " 1"));

        // Single weeks (2) ring in odd weeks, double weeks (3) in even ones; else from next Sunday,
        // or in the week after next.
        week(5);
        // Week 5 is odd, so the single-week 13:00 row wins today.
        assertEquals("0 13:00 #1", next("13:00 1111111 2", "14:00 1111111 3"));
        week(6);
        assertEquals("0 14:00 #2", next("13:00 1111111 2", "14:00 1111111 3"));
        // 8 - weekday is the number of days to next Sunday; on a Wednesday that is 8 - 4 = 4.
        assertEquals((8 - weekday) + " 13:00 #1", next("13:00 1111111 2"));
        week(5);
        // In odd week 5 today's single-week time has passed and week 6 is even, so the same
        // weekday in week 7 is 14 days away.
        assertEquals("14 11:00 #1", next("11:00 " + today + " 2"));

        // One-off dates: today while ahead, else a later date; one passed today is switched off
        // and not armed again; a later one, in either scan, rings on its own date and never once
        // that date has passed.
        week(5);
        assertEquals("0 13:00 #1", next("13:00 " + day(0, "yyyyMMdd") + " 1"));
        assertEquals("1 09:00 #2", next("11:00 " + day(0, "yyyyMMdd") + " 1", "09:00 " + day(1, "yyyyMMdd") + " 1"));
        // A one-off that has passed today leaves row 1 unarmed, and its switch is turned off.
        assertFalse(next("11:00 " + day(0, "yyyyMMdd") + " 1").endsWith("#1"));
        assertEquals("0", value(1, "switch"));
        week(6);
        assertEquals("7 09:00 #1", next("09:00 " + day(7, "yyyyMMdd") + " 2"));
        assertEquals("3 09:00 #2", next("09:00 " + day(-1, "yyyyMMdd") + " 1", "09:00 " + day(3, "yyyyMMdd") + " 1"));

        // At 23:59 a 23:59 alarm has just rung: the next is tomorrow's, and a one-off is switched off.
        while (System.currentTimeMillis() % 60000 > 50000) Thread.sleep(100);
        localMinute(23 * 60 + 59);
        assertEquals("1 23:59 #1", next("23:59 1111111 1"));
        next("23:59 " + day(0, "yyyyMMdd") + " 1");
        assertEquals("0", value(1, "switch"));

        // With only the week record left, nothing is armed.
        alarms();
        broadcast(addAlarm());
        assertEquals("none", armed());
    }

    @Test
    public void firedAlarmRingsUntilClosed() throws Exception {
        localHour(12);
        Uri ring = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        // Registers the default alarm tone with the shadow media player, 1000 ms long with no
        // preparation delay, so the dialog can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ring), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // 11:00 has passed at 12:00, so the 13:00 row at cursor position 2 is the one armed.
        alarms("11:00 1111111 1", "13:00 1111111 1");
        broadcast(addAlarm());
        // Clearing earlier service starts makes the next started service the one sent by the fired
        // alarm.
        shadowOf(app).clearStartedServices();
        // Sending the armed PendingIntent makes the alarm go off.
        shadowOf(alarmManager).peekNextScheduledAlarm().operation.send();
        idle();

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals("Alarm_Start", service.getStringExtra("msg"));
        // The service receives the Alarm_Start intent and opens the alarm page for curpos 2.
        Robolectric.buildService(Alarm_Service.class, service).create().startCommand(0, 1);
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals("2", page.getStringExtra("curpos"));
        Alarm_Activity activity = Robolectric.buildActivity(Alarm_Activity.class, page).setup().get();
        AlarmDialog dialog = (AlarmDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.mediaPlayer.isPlaying());
        assertTrue(dialog.mediaPlayer.isLooping());
        // The row's stored volume of 80 is heard as 0.8.
        assertEquals(0.8f, shadowOf(dialog.mediaPlayer).getLeftVolume(), 0.001);
        assertEquals(AudioManager.STREAM_ALARM, shadowOf(dialog.mediaPlayer).getTheAudioStreamType());
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("13:00", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // Back does not dismiss the ringing dialog; only the close button does.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        ((Button) dialog.findViewById(R.id.alarm_close)).performClick();
        // Closing runs on the dialog's own thread. The test waits up to five seconds for that
        // thread, then drains the main looper before checking that the player, vibration and
        // notification are released.
        dialog.alarmThread.join(5000);
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(dialog.mediaPlayer).getState());
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        assertTrue(activity.isFinishing());

        // Tapping the notification opens the page without ringing again.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        Robolectric.buildActivity(Alarm_Activity.class, tapped).setup();
        // The latest dialog is still the same instance, so no new ringing dialog was opened.
        assertEquals(dialog, ShadowDialog.getLatestDialog());

        // Without vibration set and with its ring file gone, it rings the default tone and does
        // not vibrate.
        update(2, "vibra", "0");
        Uri gone = Uri.parse("file:///sdcard/gone.ogg");
        update(2, "ring", gone.toString());
        // Makes the shadow player throw IOException for the missing file.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, gone), new IOException("gone"));
        Robolectric.buildActivity(Alarm_Activity.class, page).setup();
        AlarmDialog quiet = (AlarmDialog) ShadowDialog.getLatestDialog();
        assertTrue(quiet.mediaPlayer.isPlaying());
        assertFalse(shadowOf(vibrator).isVibrating());
        ((Button) quiet.findViewById(R.id.alarm_close)).performClick();
        quiet.alarmThread.join(5000);
        idle();

        // An alarm deleted since it was armed: the page still closes.
        Alarm_Activity empty = Robolectric.buildActivity(Alarm_Activity.class, page.putExtra("curpos", "5")).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.alarm_close).performClick();
        assertTrue(empty.isFinishing());
    }

    @Test
    public void alarmPageBackgroundFollowsTheHour() {
        // Pairs of local hour and the background drawable expected at that hour.
        int[][] hours = {{6, R.drawable.morning}, {13, R.drawable.afternoon}, {20, R.drawable.night}};
        for (int[] hour : hours) {
            localHour(hour[0]);
            ActivityController<Alarm_Activity> page = Robolectric.buildActivity(Alarm_Activity.class,
                    new Intent(app, Alarm_Activity.class).putExtra("msg", "notification")).setup();
            // getCreatedFromResId shows which drawable the page's background was loaded from.
            assertEquals(hour[1], shadowOf(page.get().findViewById(R.id.alarm_activity).getBackground()).getCreatedFromResId());
        }
    }
}
