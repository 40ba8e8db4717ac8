/*
 * Shows the alarm screen over the lock screen, turns the display on and keeps it on, and picks a
 * background drawable from the current hour. When it is started with msg "Alarm_Start", it opens
 * an AlarmDialog for the reminder whose cursor position arrives as the "curpos" string extra. A
 * wake lock is created and acquired in onResume and released in onPause, so each acquire is paired
 * with the next pause.
 */
package lyy.wjbzyzz.alarm_week_divided;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.util.Calendar;

public class Alarm_Activity extends Activity {

    /**
     * Replaced by a new lock on every onResume. onPause releases whichever lock the latest
     * onResume stored.
     */
    PowerManager.WakeLock wakeLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);            //锁屏界面可以显示并解除锁屏
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);      //点亮屏幕并保持常亮
        setContentView(R.layout.alarm_activity);

        RelativeLayout alarmLayout = (RelativeLayout)findViewById(R.id.alarm_activity);
        Intent intent = this.getIntent();
        System.out.println(alarmLayout);
        Calendar calendar = Calendar.getInstance();
        // hour runs from 0 to 23. Hours 5 to 11 give morning and 12 to 18 give afternoon.
        // Everything else, such as 4 or 19, falls through to night.
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        System.out.println(calendar);
        /*根据当前时间设置界面的背景*/
        if (hour<12&&hour>=5){
            alarmLayout.setBackgroundResource(R.drawable.morning);
        }
        else if (hour>=12&&hour<19){
            alarmLayout.setBackgroundResource(R.drawable.afternoon);
        }
        else {
            alarmLayout.setBackgroundResource(R.drawable.night);
        }
        Log.w("AlarmActivity",intent.getStringExtra("msg"));
        // The activity expects a "msg" extra, because equals is called on it directly.
        if (intent.getStringExtra("msg").equals("Alarm_Start")) {
            // The position travels as decimal text through the receiver and service and is parsed
            // back here. Text that is not a number throws NumberFormatException.
            int curpos = Integer.valueOf(intent.getStringExtra("curpos"));

            AlarmDialog alarmDialog = new AlarmDialog(this,curpos,R.style.NobackDialog);
            alarmDialog.show();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();

        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        /*获取wakelock状态,保证手机的息屏状态下能正常启动到Alarm_Activity界面*/
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "SimpleTimer");
        // Acquired with no timeout, so the lock stays held until onPause releases it.
        wakeLock.acquire();
    }
    @Override
    protected void onPause() {
        super.onPause();
        wakeLock.release();
    }

}
