/*
 * Handles boot, media-mounted and its own alarm broadcasts. Each one is passed to Alarm_Service,
 * either as "Alarm_Start" with a row position or as "start", and then the next reminder is
 * recomputed from the user_info table. The first row of that table holds the stored week count.
 * updateCurWeek loads it into AlarmStateConstants.currentWeek, and setNextAlarm then uses its
 * parity to sort rows whose week is not 1 into this week's or next week's list. The search goes
 * day by day from today to Saturday, then over the next two weeks. On the first day that has a
 * candidate it keeps the earliest time. It registers one RTC_WAKEUP alarm that broadcasts back
 * here under request code 211, or cancels that alarm when no row is switched on.
 */
package lyy.wjbzyzz.alarm_week_divided;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Alarm_Receiver extends BroadcastReceiver {

    /**
     * Fetched again on every onReceive before setNextAlarm uses it.
     */
    AlarmManager am;
    /**
     * Kept so the private helpers can build intents and open the database.
     */
    Context context;

    /**
     * Only fills the extra of the intent built for cancelling. PendingIntent matching ignores
     * extras, so its value does not change which alarm is cancelled.
     */
    int curpos=0;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.w("onReceive", "onReceive");
        String msg = null;
        this.context = context;
        // getAction is compared with equals, so the broadcast must carry an action.
        am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        /*开机或插入sd卡时使用固定的消息*/
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")
                ||intent.getAction().equals("android.intent.action.MEDIA_MOUNTED"))
        {
            // This text never equals "Alarm_Start", so boot and media-mounted broadcasts take the
            // "start" branch below.
            msg = "开机启动";
        }
        /*其余一般状态会传递进来自己设置的的消息*/
        else
        {
            msg = intent.getStringExtra("msg");
        }
        Log.w("onReceive", msg);
        if (msg.equals("Alarm_Start")) {
            Log.w("Alarm_Start", intent.getExtras().toString());
            Intent intentService = new Intent(this.context,Alarm_Service.class);
            intentService.putExtra("msg","Alarm_Start");
            // The position is forwarded as the same string it arrived as.
            intentService.putExtra("curpos", intent.getStringExtra("curpos"));
            this.context.startService(intentService);
        }
        else {
            Intent intentService = new Intent(this.context,Alarm_Service.class);
            intentService.putExtra("msg","start");
            this.context.startService(intentService);
        }

        // Runs after every broadcast, including the alarm itself, so each ring schedules the one
        // after it.
        setNextAlarm();

    }

    /**
     * 稍后唤醒手机，并提醒用户再次起床
     */
    private void scheduleWakeUp() {
        Calendar c = Calendar.getInstance();
        Intent intent = new Intent();
        intent.setClass(context, Alarm_Receiver.class);
        intent.putExtra("msg","Get up!Get up!");
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
        am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis()+10, pi);
    }

    /**
     * 设置下一次提醒时间
     */
    private void setNextAlarm(){
        //检查当前周数,如果有变动就更改设置当前周数
        updateCurWeek();


        // DAY_OF_WEEK runs from 1 = Sunday to 7 = Saturday, so weekday-1 is an index 0..6 into
        // the seven-character date mask, with index 0 = Sunday.
        Calendar c = Calendar.getInstance(Locale.CHINESE);
        int weekday = c.get(Calendar.DAY_OF_WEEK);
        /*选取最小的闹钟*/
        int earliest_time = 2359;
        // earliest_time holds HHmm and starts at 2359, which stands for "nothing found". A real
        // 23:59 reminder is told apart from this by last_alarm. If neither step finds anything,
        // cur_days stays 30 and the alarm is set 30 days ahead at 23:59 with position 0.
        int cur_days = 30;
        // This is a cursor position, not the id column. Position 0 is the week record, so
        // reminders start at position 1.
        int cur_position = 0;
        /*代表选中了23:59的提醒*/
        boolean last_alarm =false;
        int rows_num;
        int [] rows_exist ;

        int [] rows_week;
        int [] rows_next_week;



        /*查询当前时间,判断是否当前响铃*/
        SimpleDateFormat format_n_date = new SimpleDateFormat("yyyyMMdd");
        Date date = c.getTime();
        // Formatted as yyyyMMdd, the same form as one-shot reminder dates, so the two can be
        // compared as strings.
        String now_date = format_n_date.format(date);

        Log.w("now_date",now_date);

        DBHelper dbhp = new DBHelper(context);
        Cursor cursor = dbhp.queryAll("user_info", null);
        // Sized to one less than the row count because the first row is the week record. rows_num
        // is then reused as the fill count.
        rows_num = cursor.getCount()-1;
        rows_exist = new int [rows_num];
        rows_num = 0;
        Log.w("setAlarm", "Start");
        // moveToFirst followed by moveToNext skips position 0, the week row.
        if(cursor.moveToFirst())
        {
            //第一条记录保存当前周数,从第二条记录开始遍历
            while(cursor.moveToNext())
            {
                // switch is stored as text, and getInt converts it for the comparison.
                if (cursor.getInt(cursor.getColumnIndex("switch")) == AlarmStateConstants.STATE_ON){
                    rows_exist[rows_num] = cursor.getPosition();
                    rows_num++;
                }

            }
            //把开启的响铃记录的position存放到rows_exist数组里
            Log.w("sum_rows", String.valueOf(rows_num));
            if (rows_num > 0) {
                rows_week= new int[rows_num];
                rows_next_week =new int[rows_num];
                int rows_week_length = 0;
                int rows_next_week_length = 0;
                // Each switched-on row goes into one list, or into both when week is 1, meaning
                // every week.
                for (int k = 0; k < rows_num; k++)
                    if (cursor.moveToPosition(rows_exist[k])) {
                        if (cursor.getInt(cursor.getColumnIndex("week"))==1) {
                            rows_week[rows_week_length] = rows_exist[k];
                            rows_week_length++;
                            rows_next_week[rows_next_week_length] = rows_exist[k];
                            rows_next_week_length++;
                        }
                        else {
                            // With currentWeek 4, week 3 gives 4%2 = 0 and falls in this week,
                            // while week 2 gives 3%2 = 1 and falls in next week. With an odd count
                            // the two swap.
                            if ((cursor.getInt(cursor.getColumnIndex("week"))+1)%2 == AlarmStateConstants.currentWeek % 2) {
                                rows_week[rows_week_length] = rows_exist[k];
                                rows_week_length++;
                            } else {
                                rows_next_week[rows_next_week_length] = rows_exist[k];
                                rows_next_week_length++;
                            }
                        }
                    }
                //step1 如果本周有提醒
                if(rows_week_length>0) {
                    Log.w("rows_week_length", String.valueOf(rows_week_length));
                    // The time of day as an HHmm integer, for example 7:05 becomes 705, so times
                    // compare as plain integers.
                    int now_time = c.get(Calendar.HOUR_OF_DAY) * 100 + c.get(Calendar.MINUTE);
                    Log.w("now_time", String.valueOf(now_time));
                    //从当天开始到周日
                    for (int i = weekday-1; i < 7; i++)
                    //遍历同一周内所有的提醒
                    {
                        // Shifts today by i-(weekday-1) days. For example, on a Sunday (weekday 1)
                        // with i=5, the shift is +5, which is Friday.
                        Calendar day = (Calendar) c.clone();
                        day.add(Calendar.DATE, i - weekday + 1);
                        String day_date = format_n_date.format(day.getTime());
                        for (int j = 0; j < rows_week_length; j++) {
                            if (cursor.moveToPosition(rows_week[j])) {
                                // A one-shot reminder dated today is checked on every scanned day,
                                // but the break below stops the scan at the first day that has a
                                // candidate.
                                if (cursor.getString(cursor.getColumnIndex("date")).equals(now_date)) {
                                    String time = cursor.getString(cursor.getColumnIndex("time"));
                                    // time must hold a colon. "7:30" becomes 7*100+30 = 730.
                                    int hour_minute = Integer.valueOf(time.substring(0, time.indexOf(":"))) * 100 + Integer.valueOf(time.substring(time.indexOf(":") + 1));
                                    Log.w("temp_time", time);
                                    /*时间安排逻辑*/
                                    if (hour_minute > now_time && hour_minute < earliest_time) {
                                        // A time wins only if it is strictly later than now and
                                        // earlier than the best so far. On ties the row found
                                        // first is kept.
                                        earliest_time = hour_minute;
                                        cur_position = cursor.getPosition();
                                    }
                                    else if (hour_minute == 2359 && earliest_time == 2359 && hour_minute > now_time) {
                                        // A 23:59 reminder can never beat the 2359 start value
                                        // with "<". This branch records it anyway and sets
                                        // last_alarm so the day counts as found.
                                        earliest_time = hour_minute;
                                        cur_position = cursor.getPosition();
                                        last_alarm=true;
                                    }
                                    //如果该提醒已经过期了就，将该提醒自动关闭
                                    else if (hour_minute <= now_time) {
                                        ContentValues content = new ContentValues();
                                        content.put("switch", AlarmStateConstants.STATE_OFF);
                                        // The row is switched off through its id column. The
                                        // cursor still holds its old values.
                                        dbhp.updateById("user_info", content, cursor.getInt(cursor.getColumnIndex("id")));
                                        // Only moves on to the next row. The expired row was never
                                        // made a candidate.
                                        continue;
                                    }
                                }
                                else if(cursor.getString(cursor.getColumnIndex("date")).length()==8)
                                {
                                    // Any other 8-character date is a one-shot reminder. It
                                    // competes only on the scanned day that has its date.
                                    String time = cursor.getString(cursor.getColumnIndex("time"));
                                    int hour_minute = Integer.valueOf(time.substring(0, time.indexOf(":"))) * 100 + Integer.valueOf(time.substring(time.indexOf(":") + 1));
                                    Log.w("temp_time", time);
                                    if(cursor.getString(cursor.getColumnIndex("date")).equals(day_date)) {
                                        // Today's date is caught by the first branch, so day_date
                                        // here is a later day and any time of day counts.
                                        if (hour_minute < earliest_time) {
                                            earliest_time = hour_minute;
                                            cur_position = cursor.getPosition();
                                        } else if (hour_minute == 2359 && earliest_time == 2359) {
                                            earliest_time = hour_minute;
                                            cur_position = cursor.getPosition();
                                            last_alarm=true;
                                        }
                                    }

                                }
                                else if (cursor.getString(cursor.getColumnIndex("date")).charAt(i) == '1') {
                                    // The date is a seven-character weekday mask. Index i is the
                                    // scanned day, with 0 meaning Sunday.
                                    String time = cursor.getString(cursor.getColumnIndex("time"));
                                    int hour_minute = Integer.valueOf(time.substring(0, time.indexOf(":"))) * 100 + Integer.valueOf(time.substring(time.indexOf(":") + 1));
                                    Log.w("temp_time", time);
                                    //是当天的闹钟
                                    if(i==weekday-1){
                                        // On today, only times after now count. On later days, the
                                        // else branch below accepts any time.
                                        if (hour_minute > now_time &&hour_minute < earliest_time ) {
                                            earliest_time = hour_minute;
                                            cur_position = cursor.getPosition();

                                        }
                                        else if (hour_minute == 2359 && earliest_time == 2359 && hour_minute > now_time) {
                                            earliest_time = hour_minute;
                                            cur_position = cursor.getPosition();
                                            last_alarm=true;
                                        }
                                    }
                                    //不是当天
                                    else{
                                        if (hour_minute < earliest_time) {
                                            earliest_time = hour_minute;
                                            cur_position = cursor.getPosition();
                                        } else if (hour_minute == 2359 && earliest_time == 2359) {
                                            earliest_time = hour_minute;
                                            cur_position = cursor.getPosition();
                                            last_alarm=true;
                                        }

                                    }


                                }
                            }
                        }
                        // cur_days is the number of days ahead of today. Example: Tuesday
                        // (weekday 3), found on Thursday (i=4) gives 4-3+1 = 2.
                        if(earliest_time!=2359||last_alarm) {
                            cur_days = i - weekday + 1;
                            // Stops at the first day that has a candidate, so an earlier day wins
                            // over an earlier time on a later day.
                            break;
                        }
                    }
                }

                //step2 如果本周所有提醒已经结束
                if(earliest_time==2359&&last_alarm==false){

                    // Reached only when this week gave nothing. Next week's list is scanned from
                    // Sunday, then this week's list again for the week after next.
                    Log.w("rows_next_week_length", String.valueOf(rows_next_week_length));
                    Log.w("rows_next_week_length", String.valueOf(rows_next_week[0]));
                    // i from 0 to 6 covers next week from Sunday to Saturday using rows_next_week.
                    // i from 7 to 13 covers the week after using rows_week. i%7 gives the mask
                    // index.
                    for(int i=0; i < 14; i++){
                        Calendar day = (Calendar) c.clone();
                        // Days from today to the scanned day. For example, on a Wednesday (weekday
                        // 4) with i=0, 0+8-4 = 4 days ahead, which is next Sunday.
                        day.add(Calendar.DATE, i + 8 - weekday);
                        String day_date = format_n_date.format(day.getTime());
                        int[] rows = i < 7 ? rows_next_week : rows_week;
                        int rows_length = i < 7 ? rows_next_week_length : rows_week_length;
                        for (int j = 0; j < rows_length; j++) {
                            if (cursor.moveToPosition(rows[j])) {
                                String row_date = cursor.getString(cursor.getColumnIndex("date"));
                                // A one-off yyyyMMdd date is no weekday mask: it competes only on
                                // the scanned day that has its date.
                                if (row_date.length() == 8 ? row_date.equals(day_date) : row_date.charAt(i % 7) == '1') {
                                    String time = cursor.getString(cursor.getColumnIndex("time"));
                                    int hour_minute = Integer.valueOf(time.substring(0, time.indexOf(":"))) * 100 + Integer.valueOf(time.substring(time.indexOf(":") + 1));

                                    if (hour_minute < earliest_time) {
                                        earliest_time = hour_minute;
                                        cur_position = cursor.getPosition();
                                    } else if (hour_minute == 2359 && earliest_time == 2359) {
                                        earliest_time = hour_minute;
                                        cur_position = cursor.getPosition();
                                        last_alarm=true;
                                    }

                                }

                            }
                        }
                        if(earliest_time!=2359||last_alarm) {
                            // Days until the chosen day. Example: Friday (6) to next Monday (i=1)
                            // gives 1+8-6 = 3.
                            cur_days = i +8 - weekday ;
                            break;
                        }
                    }
                }
                // Only the hour and minute are set. Seconds and milliseconds keep their current
                // values from getInstance.
                c.set(Calendar.HOUR_OF_DAY,earliest_time/100);
                c.set(Calendar.MINUTE,earliest_time%100);

                // The lenient Calendar carries an overflowing day into the next month. For
                // example, day 30 plus 3 moves into the following month.
                c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH)+cur_days);
                Intent intent = new Intent();
                intent.setClass(context, Alarm_Receiver.class);
                // This action must match between the set and cancel intents, since matching uses
                // component and action but not extras.
                intent.setAction("lyy.wjbzyzz.alarm_week_divided");
                intent.putExtra("msg", "Alarm_Start");
                String curpos_text = String.valueOf(cur_position);
                Log.w("Set_Alarm", curpos_text);
                intent.putExtra("curpos", curpos_text);
                // Request code 211 with FLAG_UPDATE_CURRENT keeps one pending alarm, so each new
                // schedule replaces the last.
                PendingIntent pi = PendingIntent.getBroadcast(context, 211, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);


                Log.w("Set_Alarm", String.valueOf(earliest_time) + ":" + String.valueOf(cur_position) + ":" + cur_days);
            }else{
                Intent intent = new Intent();
                intent.setClass(context, Alarm_Receiver.class);
                intent.setAction("lyy.wjbzyzz.alarm_week_divided");
                intent.putExtra("msg", "Alarm_Start");
                intent.putExtra("curpos", String.valueOf(curpos));
                PendingIntent pi = PendingIntent.getBroadcast(context, 211, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                // Cancels the pending alarm that matches this intent when no reminder is switched
                // on.
                am.cancel(pi);
                Log.w("Set_Alarm", "cancel");

            }
        }
        cursor.close();


        dbhp.close();
    }

    /*检查当前周数,如果新的一周已经到来,就更新存储的周数和本周星期天的日期*/
    private void updateCurWeek() {
        // Row id 1 holds cur_week as "<week count>-<yyyy-MM-dd of that week's Sunday>". This
        // reloads currentWeek from it and advances it by the whole weeks that have passed.
        String new_Sunday;
        //获取当前日期并格式化
        SimpleDateFormat format_n_date= new SimpleDateFormat("yyyy-MM-dd");
        Date curDate = new Date(System.currentTimeMillis());
        String now_date = format_n_date.format(curDate);
        DBHelper dbhp = new DBHelper(context);
        Cursor cursor = dbhp.queryAll("user_info", null);
        // Assumes the first row returned is the one holding cur_week.
        cursor.moveToFirst();
        String week_record = cursor.getString(cursor.getColumnIndex("cur_week"));
        Log.w("cur_week",week_record);
        // A leading '-' is removed so that the indexOf("-") below finds the separator after the
        // count, not position 0. The text before that separator is the count, for example "01"
        // gives 1.
        if (week_record.indexOf("-")==0){
            week_record = week_record.substring(1);
        }
        Log.w("cur_week",week_record);
        AlarmStateConstants.currentWeek = Integer.valueOf(week_record.substring(0,week_record.indexOf("-")));
        String day_of_week = "";
        Calendar c = Calendar.getInstance();
        int weekday =c.get(Calendar.DAY_OF_WEEK);
        switch(weekday){
            case 1:
                day_of_week =  "日";
                break;
            case 2:
                day_of_week = "一";
                break;
            case 3:
                day_of_week = "二";
                break;
            case 4:
                day_of_week = "三";
                break;
            case 5:
                day_of_week = "四";
                break;
            case 6:
                day_of_week = "五";
                break;
            case 7:
                day_of_week = "六";
                break;
            default:
                break;
        }
        now_date = now_date +" "+"周"+day_of_week;
        //step1 获取本周星期天计算的日期
        int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
        // Steps back to this week's Sunday, e.g. Wednesday the 14th (weekday 4) gives 14-4+1 = 11.
        c.set(Calendar.DAY_OF_MONTH,dayOfMonth-weekday+1);
        Log.w("cur_dayOfMonth-cur_Weekday",String.valueOf(dayOfMonth-weekday));
        // Sunday at the current time of day, in milliseconds.
        long cur_time = c.getTimeInMillis();
        new_Sunday = format_n_date.format(cur_time);

        Log.w("new_Sunday",new_Sunday);
        //比较日期,如果周日日期不同,就说明是新的一周,需要重新设定日期格式
        if(!new_Sunday.equals(week_record.substring(week_record.indexOf("-")+1, week_record.length()) )){
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date date_old = sdf.parse(week_record.substring(week_record.indexOf("-")+1, week_record.length()));
                long time = date_old.getTime();
                long cur_week = AlarmStateConstants.currentWeek;
                // Integer division counts whole weeks. The stored Sunday is parsed at midnight and
                // cur_time carries today's time of day, so two Sundays 14 days apart plus some
                // hours give 2.
                long delay_weeks=(cur_time-time)/DateUtils.WEEK_IN_MILLIS;
                cur_week +=delay_weeks;
                Log.w("cur_week",week_record.substring(week_record.indexOf("-")+1, week_record.length()));
                AlarmStateConstants.currentWeek = (int)cur_week;
                //更改存储的周数
                ContentValues contentValues = new ContentValues();
                contentValues.put("cur_week", String.valueOf(cur_week) + "-" + new_Sunday);
                // Writes the new count and Sunday back to row id 1, which onCreate seeded.
                dbhp.updateById("user_info", contentValues, 1);
                Log.w("cur_week", String.valueOf(cur_week) + "-" + new_Sunday);

            } catch (ParseException e) {
                // If parsing fails, currentWeek keeps the stored count and the row is not
                // rewritten.
                e.printStackTrace();
            }
        }

        cursor.close();
        dbhp.close();
    }
}
