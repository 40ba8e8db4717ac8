/*
 * Drives the main screen the way its user would: launching it, adding and editing alarms through
 * the form, toggling and long-pressing list rows, typing the week number and picking a ring. Each
 * test then checks the visible row texts, the user_info columns, the scheduled alarm, and the
 * broadcasts and activities the screen starts. Tests that depend on whether a time has already
 * passed today first fix the local clock at 12:00.
 */
package lyy.wjbzyzz.alarm_week_divided;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppDriver {

    static void back(Activity a) {
        // Sends both halves of the key press and drains the looper, so any toast or finish shows
        // at once.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsDateWeekAndListAndArmsThroughTheReceiver() throws Exception {
        localHour(12);
        MainActivity a = launch();
        Calendar now = Calendar.getInstance();
        // The weekday character comes from a seven-character string indexed by DAY_OF_WEEK - 1,
        // Sunday first.
        assertEquals(day(0, "yyyy-MM-dd") + " 周" + "日一二三四五六".charAt(now.get(Calendar.DAY_OF_WEEK) - 1),
                text(a, R.id.current_time));
        // The week record starts as week 1 on Sunday 2016-09-04 and is advanced to this week.
        String sunday = sunday(0);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // 604800000 is the number of milliseconds in a week. The zone set by localHour is a fixed
        // GMT offset with no daylight saving, so the gap between two Sundays divides exactly.
        // Example: a Sunday three weeks after the first one gives 3 + 1 = 4.
        long week = (sdf.parse(sunday).getTime() - sdf.parse("2016-09-04").getTime()) / 604800000L + 1;
        assertEquals(String.valueOf(week), text(a, R.id.current_week));
        assertEquals(week + "-" + sunday, value(0, "cur_week"));
        // A fresh install has no alarm rows.
        assertEquals(0, rows(a).size());
        // MainActivity starts Alarm_Service; its broadcast reaches the manifest's Alarm_Receiver,
        // which starts it again.
        assertEquals("start", shadowOf(app).getNextStartedService().getStringExtra("msg"));
        assertEquals("start", shadowOf(app).getNextStartedService().getStringExtra("msg"));
    }

    @Test
    public void addOpensTheDefaultsAndSavesThePickedTime() {
        MainActivity a = launch();
        click(a, R.id.add_alarm);
        // The form opens with every day checked, every week selected, volume at 80 and vibration
        // on.
        for (ToggleButton day : a.dayToggles) assertTrue(day.isChecked());
        assertTrue(a.everyWeekRadio.isChecked());
        assertEquals(80, a.volumeSeekBar.getProgress());
        assertTrue(a.vibraToggle.isChecked());

        click(a, R.id.btn_commit);
        assertEquals("请设置闹铃时间", ShadowToast.getTextOfLatestToast());
        // Committing without a time shows a toast and stores nothing: user_info still holds only
        // the week record.
        assertEquals(1, count());

        click(a, R.id.alarm_time);
        assertTrue(shadowOf((android.app.TimePickerDialog) ShadowDialog.getLatestDialog()).getIs24HourView());
        pickTime(a, 7, 5);
        assertEquals("07:05", a.alarmTimeView.getText().toString());
        click(a, R.id.btn_commit);
        assertEquals(Arrays.asList("07:05 每周 每天 开启"), rows(a));
        // The defaults are stored as mask 1111111, week kind 1, volume 80, vibration 1 and switch
        // 1.
        assertEquals(Arrays.asList("1111111", "1", "80", "1", "1"), Arrays.asList(value(1, "date"),
                value(1, "week"), value(1, "volume"), value(1, "vibra"), value(1, "switch")));
    }

    @Test
    public void weekdayMaskWeekKindAndOneOffDate() {
        localHour(12);
        MainActivity a = launch();
        // Radio 1 stores week kind 2 and radio 2 stores 3; an all-zero mask makes the alarm a
        // one-off.
        addAlarm(a, 14, 30, "0100010", 1);
        addAlarm(a, 11, 0, "0000000", 2);
        addAlarm(a, 13, 0, "0000000", 0);
        assertEquals(Arrays.asList("14:30 单周 周一 五 开启", "11:00 双周 仅一次 开启", "13:00 每周 仅一次 开启"), rows(a));
        assertEquals("0100010", value(1, "date"));
        assertEquals("2", value(1, "week"));
        assertEquals("3", value(2, "week"));
        // A one-off time already past today rings tomorrow, one still ahead today.
        assertEquals(day(1, "yyyyMMdd"), value(2, "date"));
        assertEquals(day(0, "yyyyMMdd"), value(3, "date"));
    }

    @Test
    public void editFillsTheFormAndUpdatesThatAlarm() {
        MainActivity a = launch();
        addAlarm(a, 7, 5, "1111111", 0);
        click(a, R.id.add_alarm);
        pickTime(a, 14, 30);
        for (int i = 0; i < 7; i++) a.dayToggles.get(i).setChecked(i == 1 || i == 5);
        a.doubleWeekRadio.setChecked(true);
        a.volumeSeekBar.setProgress(50);
        a.vibraToggle.setChecked(false);
        click(a, R.id.btn_commit);

        // List position 1 is the second alarm, the one just added with these settings.
        a.alarmList.performItemClick(null, 1, 0);
        assertEquals("14:30", a.alarmTimeView.getText().toString());
        String mask = "";
        for (ToggleButton day : a.dayToggles) mask += day.isChecked() ? "1" : "0";
        assertEquals("0100010", mask);
        assertTrue(a.doubleWeekRadio.isChecked());
        assertFalse(a.everyWeekRadio.isChecked());
        assertEquals(50, a.volumeSeekBar.getProgress());
        assertFalse(a.vibraToggle.isChecked());
        pickTime(a, 15, 0);
        click(a, R.id.btn_commit);
        assertEquals(Arrays.asList("07:05 每周 每天 开启", "15:00 双周 周一 五 开启"), rows(a));
        // Three rows in total, the week record and two alarms, show that the commit updated the
        // edited alarm instead of adding one.
        assertEquals(3, count());
    }

    @Test
    public void cancelAndBackSaveNothingAndEndTheEdit() {
        MainActivity a = launch();
        addAlarm(a, 7, 5, "1111111", 0);
        click(a, R.id.add_alarm);
        pickTime(a, 8, 0);
        // Cancel drops the picked 8:00, leaving only the first alarm.
        click(a, R.id.btn_cancel);
        assertEquals(Arrays.asList("07:05 每周 每天 开启"), rows(a));

        a.alarmList.performItemClick(null, 0, 0);
        pickTime(a, 9, 0);
        // Back ends the edit without saving the picked 9:00.
        back(a);
        assertEquals(Arrays.asList("07:05 每周 每天 开启"), rows(a));
        // After backing out of an edit, a new alarm is added, not saved over the edited one.
        addAlarm(a, 10, 0, "1111111", 0);
        assertEquals(Arrays.asList("07:05 每周 每天 开启", "10:00 每周 每天 开启"), rows(a));
    }

    @Test
    public void switchTurnsAnAlarmOffAndOnAndRedatesAOneOff() {
        localHour(12);
        MainActivity a = launch();
        // 11:00 has passed at 12:00, so this one-off is dated tomorrow and armed.
        addAlarm(a, 11, 0, "0000000", 0);
        assertEquals(1, shadowOf(a.alarmManager).getScheduledAlarms().size());
        ToggleButton toggle = (ToggleButton) a.alarmList.getAdapter().getView(0, null, a.alarmList).findViewById(R.id.alarm_switch);
        toggle.performClick();
        idle();
        assertEquals(Arrays.asList("11:00 每周 仅一次 关闭"), rows(a));
        assertEquals("0", value(1, "switch"));
        assertEquals(0, shadowOf(a.alarmManager).getScheduledAlarms().size());

        // With the one-off dated in the past, switching it on again must give it a new date: 11:00
        // has passed today, so the date becomes tomorrow.
        update(1, "date", "20200101");
        // The row view is fetched again after the update so the toggle reflects the changed data.
        toggle = (ToggleButton) a.alarmList.getAdapter().getView(0, null, a.alarmList).findViewById(R.id.alarm_switch);
        assertFalse(toggle.isChecked());
        toggle.performClick();
        idle();
        assertEquals(Arrays.asList("11:00 每周 仅一次 开启"), rows(a));
        assertEquals(day(1, "yyyyMMdd"), value(1, "date"));
        assertEquals(1, shadowOf(a.alarmManager).getScheduledAlarms().size());
    }

    @Test
    public void longPressDeletesThatAlarmAndListsTheRest() {
        MainActivity a = launch();
        addAlarm(a, 7, 5, "1111111", 0);
        addAlarm(a, 8, 0, "1111111", 0);
        shadowOf(app).clearBroadcastIntents();
        // Row 1 is the 8:00 alarm, the one the long press deletes.
        View row = a.alarmList.getChildAt(1);
        long down = SystemClock.uptimeMillis();
        a.alarmList.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, row.getTop() + 5, 0));
        // Holding the press for one second on the main looper lets the long-press timeout pass
        // before the finger is lifted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        a.alarmList.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, row.getTop() + 5, 0));
        idle();
        // The press that opened the dialog does not also open the row's edit form.
        assertEquals(0, AlarmStateConstants.currentScreen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView delete = (TextView) dialog.findViewById(R.id.alarm_delete);
        assertEquals("删除", delete.getText().toString());
        delete.performClick();
        assertFalse(dialog.isShowing());
        // Deleting broadcasts addAlarm and then restarts the main screen. The restart intent is
        // built into a new activity so the remaining list can be read.
        assertEquals("addAlarm", shadowOf(app).getBroadcastIntents().get(0).getStringExtra("msg"));
        Intent restart = shadowOf(app).getNextStartedActivity();
        MainActivity list = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals(Arrays.asList("07:05 每周 每天 开启"), rows(list));
    }

    @Test
    public void weekFieldStoresTheWeekAndANewWeekAdvancesIt() {
        localHour(12);
        MainActivity a = launch();
        String sunday = sunday(0);
        shadowOf(app).clearBroadcastIntents();
        // Each text change is written straight to the week record, dated this Sunday, and
        // broadcast.
        a.currentWeekEdit.setText("5");
        assertEquals("5-" + sunday, value(0, "cur_week"));
        assertEquals("addAlarm", shadowOf(app).getBroadcastIntents().get(0).getStringExtra("msg"));
        // Clearing the field leaves the stored week unchanged.
        a.currentWeekEdit.setText("");
        assertEquals("5-" + sunday, value(0, "cur_week"));

        String twoWeeksBack = sunday(2);
        // With the record dated two Sundays back, showing the list adds the two weeks that have
        // passed (5 + 2 = 7) and re-dates the record to this Sunday.
        update(0, "cur_week", "5-" + twoWeeksBack);
        a.showAlarmList();
        assertEquals("7", a.currentWeekEdit.getText().toString());
        assertEquals("7-" + sunday, value(0, "cur_week"));
        // The receiver advances it the same way.
        update(0, "cur_week", "5-" + twoWeeksBack);
        app.sendBroadcast(new Intent("lyy.wjbzyzz.alarm_week_divided").putExtra("msg", "addAlarm"));
        idle();
        assertEquals("7-" + sunday, value(0, "cur_week"));
    }

    /** The device's media store, holding one sound, Bell. */
    public static class Media extends ContentProvider {
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return "audio/ogg"; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.TITLE});
            cursor.addRow(new Object[]{"Bell"});
            return cursor;
        }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void ringPickerSetsTheDefaultSoundAndACancelKeepsTheRing() {
        Uri bell = Uri.parse("content://media/internal/audio/media/1");
        Robolectric.setupContentProvider(Media.class, "media");
        MainActivity a = launch();
        click(a, R.id.add_alarm);
        pickTime(a, 7, 0);
        click(a, R.id.alarm_ring);
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        // An OK result carrying the picked URI.
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, bell));
        assertEquals("Bell", a.alarmRingView.getText().toString());
        // Picking a ring also makes it the device's default alarm sound.
        assertEquals(bell, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        click(a, R.id.btn_commit);
        assertEquals(bell.toString(), value(1, "ring"));

        // Changing the device setting afterwards must not change the ring the saved alarm keeps.
        Settings.System.putString(app.getContentResolver(), Settings.System.ALARM_ALERT, "content://media/internal/audio/media/2");
        a.alarmList.performItemClick(null, 0, 0);
        assertEquals("Bell", a.alarmRingView.getText().toString());
        click(a, R.id.alarm_ring);
        // A cancelled picker returns no data, and the stored ring stays as it was.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        click(a, R.id.btn_commit);
        assertEquals(bell.toString(), value(1, "ring"));
        // A new alarm after that edit takes the default alarm sound again.
        addAlarm(a, 8, 0, "1111111", 0);
        // getDefaultUri returns the default-alarm alias, not the picked URI, so a new alarm stores
        // that alias.
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString(), value(2, "ring"));
    }

    @Test
    public void dateLineOpensTheAuthorDialogAndBackClosesIt() {
        MainActivity a = launch();
        click(a, R.id.current_time);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Tapping the date line opens an AuthorDialog.
        assertTrue(dialog instanceof AuthorDialog && dialog.isShowing());
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        MainActivity a = launch();
        // The first back only shows a toast. No looper time passes between the two presses, so the
        // second press falls within the two-second window and finishes the activity.
        back(a);
        assertEquals("再次点击返回键退出程序！", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        back(a);
        assertTrue(a.isFinishing());
    }
}
