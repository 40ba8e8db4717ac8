/*
 * Takes the time picked in a TimePickerDialog, stores it in MainActivity's shared calendar and
 * shows it in alarmTimeView.
 */
package lyy.wjbzyzz.alarm_week_divided;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import java.util.Calendar;

class AlarmTimeSetListener implements TimePickerDialog.OnTimeSetListener {
    final MainActivity activity;

    AlarmTimeSetListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        activity.calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        activity.calendar.set(Calendar.MINUTE, minute);
        // Each part below 10 gets a leading zero, so 7:05 shows as 07:05, 9:45 as 09:45, 14:03 as
        // 14:03 and 14:30 as 14:30.
        if (hourOfDay < 10 && minute < 10) {
            activity.alarmTimeView.setText("0" + hourOfDay + ":0" + minute);
        } else {
            if (hourOfDay < 10)
                activity.alarmTimeView.setText("0" + hourOfDay + ":" + minute);
            else {
                if (minute < 10)
                    activity.alarmTimeView.setText(hourOfDay + ":0" + minute);
                else
                    activity.alarmTimeView.setText(hourOfDay + ":" + minute);
            }
        }
    }
}
