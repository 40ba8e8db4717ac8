/*
 * Handles a tap on an alarm's on/off switch in MainActivity's list by flipping that alarm's switch
 * column in user_info. The listener reads and writes through the activity's shared dbHelper and
 * cursor fields. It closes both before handing back to showAlarmList and notifyAlarmChanged. When
 * a date-only alarm is turned on, it also stores the next date on which its time will arrive.
 */
package lyy.wjbzyzz.alarm_week_divided;

import android.content.ContentValues;
import android.util.Log;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

class AlarmSwitchClickListener implements View.OnClickListener {
    final MainActivity.AlarmAdapter adapter;
    private final int position;

    AlarmSwitchClickListener(MainActivity.AlarmAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        Log.w("MyListViewBase", "你点击了按钮" + position);
        adapter.activity.dbHelper = new DBHelper(adapter.activity);
        adapter.activity.cursor = adapter.activity.dbHelper.queryAll("user_info", null);
        // The cursor row is position + 1, so list item 0 maps to table row 1.
        adapter.activity.cursor.moveToPosition(position + 1);
        String date = adapter.activity.cursor.getString(adapter.activity.cursor.getColumnIndex("date"));
        int isOn = adapter.activity.cursor.getInt(adapter.activity.cursor.getColumnIndex("switch"));
        ContentValues contentValues = new ContentValues();
        // The check applies only when turning on, since isOn must be STATE_OFF.
        if (date.length() == 8 && isOn == AlarmStateConstants.STATE_OFF) {//如果这个闹钟只看日期，且该闹钟的状态为关闭，则这个闹钟从关到开就一定需要设置date
            String time = adapter.activity.cursor.getString(adapter.activity.cursor.getColumnIndex("time"));
            Calendar calendar = Calendar.getInstance(Locale.CHINESE);
            // "07:30" becomes 7 * 100 + 30 = 730, so it can be compared with the current time
            // encoded the same way.
            int hour_minute = Integer.valueOf(time.substring(0, time.indexOf(":"))) * 100 + Integer.valueOf(time.substring(time.indexOf(":") + 1));
            // At 08:15 (815), 730 <= 815, so the date moves to tomorrow; a lenient Calendar rolls
            // day 31 + 1 into the next month.
            if (hour_minute <= (calendar.get(Calendar.HOUR_OF_DAY) * 100 + calendar.get(Calendar.MINUTE)))
                calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 1);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
            String dateSet = simpleDateFormat.format(calendar.getTime());
            contentValues.put("date", dateSet);
            Log.w("date_set", dateSet);
        }
        // The switch toggles: 0 becomes 1 and 1 becomes 0.
        contentValues.put("switch", (isOn + 1) % 2);
        adapter.activity.dbHelper.updateById("user_info", contentValues, adapter.activity.cursor.getInt(adapter.activity.cursor.getColumnIndex("id")));
        adapter.activity.cursor.close();
        adapter.activity.dbHelper.close();
        adapter.activity.showAlarmList();
        adapter.activity.notifyAlarmChanged();
    }
}
