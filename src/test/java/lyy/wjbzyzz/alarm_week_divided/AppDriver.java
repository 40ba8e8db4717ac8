/*
 * Base class for the tests, driving the app under Robolectric the way a user and the device would.
 * It starts the launcher activity, taps views and drains the main looper after each step. Local
 * time is moved by switching the process's default time zone, and restoreZone undoes that after
 * every test. It also reads and writes user_info directly by cursor position: position 0 is the
 * week record and the alarms start at position 1.
 */
package lyy.wjbzyzz.alarm_week_divided;

import android.app.Application;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static org.robolectric.Shadows.shadowOf;

/** Drives the app as its user and its device would: launcher start, taps, the device's clock. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppDriver {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is created, before any localMinute call, so restoreZone can
     * put the original zone back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void newProcess() {
        // Resets the static screen state so each test starts the way a freshly launched app would.
        AlarmStateConstants.currentScreen = 0;
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Sets the device's time zone so that the local time is now about hour:00. */
    void localHour(int hour) {
        localMinute(hour * 60);
    }

    /** Sets the device's time zone so that the local time is now the given minute of the day. */
    void localMinute(int minute) {
        // The current minute of the UTC day, from 0 to 1439.
        long utcMinute = System.currentTimeMillis() / 60000 % 1440;
        // The +720 and -720 shift keeps the offset within -720..719 minutes. Example: for minute
        // 720 while UTC is 15:30 (930), floorMod(720 - 930 + 720, 1440) - 720 = -210, which gives
        // GMT-03:30 and a local time of 12:00. Seconds are not adjusted, so the result is only
        // near the given minute.
        long offset = Math.floorMod(minute - utcMinute + 720, 1440) - 720;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d",
                offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
    }

    /** Today plus days, in the given date format. */
    static String day(int days, String format) {
        Calendar c = Calendar.getInstance();
        // Calendar uses the default zone, so day follows the clock set by localMinute.
        c.add(Calendar.DATE, days);
        return new SimpleDateFormat(format).format(c.getTime());
    }

    /** This week's Sunday, weeks earlier, as yyyy-MM-dd: the form the week record keeps. */
    static String sunday(int weeksBack) {
        // Example: on a Wednesday (DAY_OF_WEEK 4), 1 - 4 = -3 days reaches Sunday; weeksBack 2
        // adds another -14.
        return day(1 - 7 * weeksBack - Calendar.getInstance().get(Calendar.DAY_OF_WEEK), "yyyy-MM-dd");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    MainActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    static void click(MainActivity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    static void pickTime(MainActivity a, int hour, int minute) {
        click(a, R.id.alarm_time);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        // Presses the positive button directly, the same as confirming the dialog.
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
    }

    /** Adds an alarm through the form: weekday mask Sunday first, week radio 0 every, 1 single, 2 double. */
    static void addAlarm(MainActivity a, int hour, int minute, String mask, int weekRadio) {
        click(a, R.id.add_alarm);
        pickTime(a, hour, minute);
        // Mask position i sets toggle i, so position 0 is Sunday.
        for (int i = 0; i < 7; i++) a.dayToggles.get(i).setChecked(mask.charAt(i) == '1');
        a.weekRadios.get(weekRadio).setChecked(true);
        click(a, R.id.btn_commit);
    }

    /** Each list row as its user reads it, e.g. "07:05 每周 每天 开启". */
    static List<String> rows(MainActivity a) {
        ListView list = (ListView) a.findViewById(R.id.alarm_list);
        List<String> rows = new ArrayList<>();
        for (int p = 0; p < list.getCount(); p++) {
            // Each row view is built fresh from the adapter with no recycled view, so its text
            // comes from the adapter's current data.
            View row = list.getAdapter().getView(p, null, list);
            String text = "";
            for (int id : new int[]{R.id.alarm_time, R.id.alarm_week, R.id.alarm_repeat, R.id.alarm_status})
                text += ((TextView) row.findViewById(id)).getText().toString().trim() + " ";
            rows.add(text.trim());
        }
        return rows;
    }

    /** A column of user_info at a cursor position: 0 is the week record, 1 the first alarm. */
    String value(int position, String column) {
        DBHelper db = new DBHelper(app);
        Cursor c = db.queryAll("user_info", null);
        // A position past the end gives null instead of throwing.
        String value = c.moveToPosition(position) ? c.getString(c.getColumnIndex(column)) : null;
        c.close();
        db.close();
        return value;
    }

    int count() {
        DBHelper db = new DBHelper(app);
        Cursor c = db.queryAll("user_info", null);
        int count = c.getCount();
        c.close();
        db.close();
        return count;
    }

    void update(int position, String column, String value) {
        ContentValues cv = new ContentValues();
        cv.put(column, value);
        // The row is found by its id at that position; a missing position makes parseInt(null)
        // throw NumberFormatException.
        new DBHelper(app).updateById("user_info", cv, Integer.parseInt(value(position, "id")));
    }
}
