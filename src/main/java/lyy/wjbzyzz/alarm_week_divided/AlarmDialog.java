/*
 * Shows a full-screen alarm page that cannot be cancelled, and rings for the alarm stored at a
 * given row of the user_info table. The constructor reads that row, starts vibrating when vibra is
 * 1, and prepares a looping MediaPlayer on the alarm stream. It then posts an ongoing notification
 * and starts an AlarmTimeoutThread. That thread calls dismissAlarm after five minutes, or sooner
 * when the close button interrupts it. The context must be an Activity, since it is cast both to
 * get the inflater and to finish the page.
 */
package lyy.wjbzyzz.alarm_week_divided;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.io.IOException;

@SuppressWarnings({"FieldCanBeLocal", "ConstantConditions"})
public class AlarmDialog extends Dialog implements MediaPlayer.OnPreparedListener, View.OnClickListener
{
    Context context;
    MediaPlayer mediaPlayer;
    RelativeLayout contentLayout;
    Button closeButton;
    Vibrator vibrator;
    DBHelper dbHelper;
    NotificationManager notificationManager;
    // Starts as the system default alarm tone and is replaced only when the row's ring column is
    // non-null.
    Uri alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
    // Stays null when no row exists at the position; onClick uses that to choose between closing
    // directly and interrupting the thread.
    Thread alarmThread;

    public AlarmDialog(Context context, int position, int theme)
    {
        super(context, theme);
        this.context = context;
        // The back key cannot close this dialog, so the ringing stops only through the close
        // button or the timeout.
        setCancelable(false);
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        contentLayout = (RelativeLayout) inflater.inflate(R.layout.alarm_dialog, null);
        setContentView(contentLayout);

        Window alarmWindow = getWindow();
        // These flags let the window show above the lock screen and dismiss the keyguard; the next
        // flags wake the screen and keep it on while ringing.
        alarmWindow.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        alarmWindow.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        closeButton = (Button) contentLayout.findViewById(R.id.alarm_close);
        closeButton.setOnClickListener(this);
        closeButton.setText("关闭");

        dbHelper = new DBHelper(context);
        Cursor alarmCursor = dbHelper.queryAll("user_info", null);
        String time = null, ring = null;
        int volume = 0, vibra = 0;
        Log.w("Dialog", String.valueOf(position));

        // position is a zero-based cursor row; when no row exists there, nothing rings, no
        // notification is posted and no thread starts.
        if (alarmCursor.moveToPosition(position))
        {
            time = alarmCursor.getString(alarmCursor.getColumnIndex("time"));
            volume = alarmCursor.getInt(alarmCursor.getColumnIndex("volume"));
            vibra = alarmCursor.getInt(alarmCursor.getColumnIndex("vibra"));
            ring = alarmCursor.getString(alarmCursor.getColumnIndex("ring"));
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibra == 1)
                vibrator.vibrate(new long[]{1000, 1000, 1000, 1000, 1000}, 0);

            Log.w("Alarm_Dialog", "alarm");

            if (ring != null)
            {
                alarmUri = Uri.parse(ring);
                Log.w("AlarmActivity", alarmUri.toString());
            }
            mediaPlayer = new MediaPlayer();
            try
            {
                mediaPlayer.reset();
                try
                {
                    mediaPlayer.setDataSource(context, alarmUri);
                } catch (IOException e)
                {
                    e.printStackTrace();
                    // A ring that can no longer be read falls back to the default alarm tone.
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
                }
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                // The stored volume is read as a percentage, so a stored 80 plays at 0.8f on both
                // channels.
                mediaPlayer.setVolume((float) volume / 100, (float) volume / 100);
                // Looping keeps the tone sounding until dismissAlarm releases the player.
                mediaPlayer.setLooping(true);
                try
                {
                    // Playback does not start here; it starts only in onPrepared, through the
                    // listener registered above.
                    mediaPlayer.prepare();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }

                Log.w("uri", String.valueOf(ring));
            } catch (IOException e)
            {
                // Each of these failures is only logged; the notification and timeout thread below
                // are still set up, so the page can still be closed.
                e.printStackTrace();
            } catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            } catch (SecurityException e)
            {
                e.printStackTrace();
            } catch (IllegalStateException e)
            {
                e.printStackTrace();
            }

            notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Tapping the notification opens Alarm_Activity with the extra msg set to
            // "notification".
            Intent resultIntent = new Intent(context, Alarm_Activity.class);
            resultIntent.putExtra("msg", "notification");
            PendingIntent resultPendingIntent = PendingIntent.getActivity(
                    context, 0, resultIntent, 0
            );

            NotificationCompat.Builder notificationCompat =
                    new NotificationCompat.Builder(context);
            // The content text is the alarm's time string; setOngoing keeps the notification from
            // being swiped away, so the cancelAll in dismissAlarm removes it.
            notificationCompat.setContentTitle("闹钟+单双周").setContentText(time)
                    .setContentIntent(resultPendingIntent)
                    .setNumber(1).setTicker("时间到！")
                    .setWhen(System.currentTimeMillis())
                    .setPriority(Notification.PRIORITY_DEFAULT).setOngoing(true)
                    .setDefaults(Notification.DEFAULT_VIBRATE).setSmallIcon(R.drawable.ic_launcher);
            Notification notification = notificationCompat.build();
            notificationManager.notify(0, notification);

            // Started last, after mediaPlayer, vibrator and notificationManager are all assigned,
            // so dismissAlarm never sees them null.
            alarmThread = new AlarmTimeoutThread(this);
            alarmThread.start();
        }
        // The cursor and helper are closed whether or not the row existed.
        alarmCursor.close();
        dbHelper.close();
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        mp.start();
        Log.w("MediaPlayer", "start");
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.alarm_close:
                // The interrupt wakes the timeout thread, which then calls dismissAlarm. Dismissal
                // therefore runs on that thread, not here. Without an alarm row there is no thread,
                // and the page just closes.
                if (alarmThread == null)
                {
                    cancel();
                    ((Activity) context).finish();
                }
                else
                    alarmThread.interrupt();
                break;
        }
    }

    final void dismissAlarm()
    {
        // Runs on the timeout thread. It stops the sound, the vibration and the notification
        // before closing the dialog and finishing the host Activity.
        notificationManager.cancelAll();
        // After release the player cannot be reused, so a dismissed dialog cannot ring again.
        mediaPlayer.release();
        vibrator.cancel();
        cancel();
        ((Activity) context).finish();
    }
}
