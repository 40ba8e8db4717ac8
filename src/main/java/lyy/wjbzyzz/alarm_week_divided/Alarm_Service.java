/*
 * Bridges the receiver and the alarm screen. onStart relaunches Alarm_Activity in a new task with
 * "Alarm_Start" and the position string, and any other message is only logged. onDestroy
 * broadcasts a "start" message under the action that setNextAlarm also puts on its alarm intent.
 */
package lyy.wjbzyzz.alarm_week_divided;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class Alarm_Service extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
            // 这里写唤醒之后的逻辑
        try {
            // Any exception, including a missing "msg" extra, is caught and printed so the service
            // keeps running.
            Log.w("Alarm_Service", intent.getStringExtra("msg"));
            if (intent.getStringExtra("msg").equals("Alarm_Start")) {
                Log.w("Alarm_Service", intent.getStringExtra("curpos"));
                String curpos = intent.getStringExtra("curpos");

                /*启动到Alarm_Activity*/
                Intent alarmIntent = new Intent(this, Alarm_Activity.class);
                /*显式调用使用设置Alarm_Activity的Intent flag,*/
                alarmIntent.putExtra("msg", "Alarm_Start");
                alarmIntent.putExtra("curpos", curpos);
                // Needed to start an activity from a service context, which has no task of its
                // own.
                alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(alarmIntent);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The base implementation forwards to onStart, where the real work happens.
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        stopForeground(true);// stop notification
        Intent intent = new Intent("lyy.wjbzyzz.alarm_week_divided");
        intent.putExtra("msg", "start");
        // Any receiver matching this action sees a message other than "Alarm_Start" and takes its
        // general branch.
        sendBroadcast(intent);
        super.onDestroy();
    }

}
