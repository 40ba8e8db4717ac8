/*
 * Asks whether to delete the alarm at a list position. On a tap of the delete button, it
 * re-queries user_info and deletes the row at that position by its id. It then broadcasts the
 * package action with msg "addAlarm" and starts MainActivity in a new task. The dialog closes
 * after the tap whether or not a row was found.
 */
package lyy.wjbzyzz.alarm_week_divided;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

public class DeleteAlarmDialog extends Dialog implements MediaPlayer.OnPreparedListener, View.OnClickListener {

    Context context;
    RelativeLayout layout;
    Button deleteButton;
    DBHelper dbHelper;
    int position = 0;

    /**
     * position is used directly as the zero-based cursor row, with no offset.
     */
    public DeleteAlarmDialog(Context context, int position, int theme) {
        super(context, theme);
        this.context = context;
        this.position = position;
        setCancelable(true);
        LayoutInflater inflater = ((Activity) this.context).getLayoutInflater();
        layout = (RelativeLayout) inflater.inflate(R.layout.delete_dialog, null);
        setContentView(layout);

        deleteButton = (Button) layout.findViewById(R.id.alarm_delete);
        deleteButton.setOnClickListener(this);
        deleteButton.setText("删除");

        dbHelper = new DBHelper(this.context);
        Cursor alarmCursor = dbHelper.queryAll("user_info", null);
        String time = null, ring = null;
        int volume = 0, vibra = 0;
        Log.w("Dialog", String.valueOf(position));

        // moveToPosition returns false past the last row, so the reads are skipped when there is
        // no alarm at the position.
        if (alarmCursor.moveToPosition(position)) {
            time = alarmCursor.getString(alarmCursor.getColumnIndex("time"));
            volume = alarmCursor.getInt(alarmCursor.getColumnIndex("volume"));
            vibra = alarmCursor.getInt(alarmCursor.getColumnIndex("vibra"));
            ring = alarmCursor.getString(alarmCursor.getColumnIndex("ring"));
        }

        alarmCursor.close();
        dbHelper.close();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        Log.w("MediaPlayer", "start");
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.alarm_delete:
                // A fresh helper and cursor are opened for the tap, since the constructor's were
                // already closed.
                dbHelper = new DBHelper(context);
                Cursor cursor = dbHelper.queryAll("user_info", null);

                if (cursor.moveToPosition(position)) {
                    // The delete goes through the row's id column, not the cursor position.
                    dbHelper.deleteById("user_info", cursor.getInt(cursor.getColumnIndex("id")));
                    // Receivers registered for this action get the "addAlarm" message after a
                    // deletion.
                    intent = new Intent(); intent.setAction("lyy.wjbzyzz.alarm_week_divided"); intent.putExtra("msg", "addAlarm"); context.sendBroadcast(intent);
                    // FLAG_ACTIVITY_NEW_TASK is set because the start goes through a Context
                    // rather than an Activity call.
                    intent = new Intent(context, MainActivity.class); intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); context.startActivity(intent);
                }
                cursor.close();
                dbHelper.close();
                // This runs even when no row was found, so a tap on a missing alarm just closes
                // the dialog.
                cancel();
                break;
        }
    }
}
