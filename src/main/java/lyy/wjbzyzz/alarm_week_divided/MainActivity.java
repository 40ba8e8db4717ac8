/*
 * Runs the single activity of a week-aware alarm app, switching one window between an alarm list
 * and an add/edit form by replacing its layout. Row 0 of the "user_info" table holds the current
 * week as "N-yyyy-MM-dd", which is the week count followed by that week's Sunday. Every later row
 * holds one alarm, so list positions are one less than cursor positions. Each path that changes
 * stored alarms or the week count reloads the list and sends notifyAlarmChanged's broadcast.
 * AlarmStateConstants.currentScreen and currentWeek are static state shared with the listeners.
 */
package lyy.wjbzyzz.alarm_week_divided;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class MainActivity extends Activity implements OnClickListener 
{
	private final static String  LOG_TAG = "AlarmActivity";
	
	/**
	 * Each query method replaces these two fields with a new helper and cursor and closes both
	 * before returning.
	 */
	DBHelper dbHelper;
	Cursor cursor;
	/**
	 * Reused by showTimePicker only; the other methods build their own Calendar instances.
	 */
	Calendar calendar = Calendar.getInstance(Locale.CHINESE);
	AlarmManager alarmManager;
	
	//上次按下返回键的时间，用于双击退出
	private double lastBackPressTime = 0;
	
	/**
	 * Set from the ListView in showAlarmList just before its layout is replaced, so the rebuilt
	 * list can be scrolled back to the same spot.
	 */
	int savedScrollY = 0,savedFirstPosition = 0,savedChildTop = 0;
	/**
	 * -1 means the form will insert a new alarm. Otherwise it is the cursor row of the alarm being
	 * edited, which is the list position plus one. saveAlarm, the cancel button and back on the
	 * form reset it to -1.
	 */
	int editPosition = -1;
	
	//alarm_add 
	TextView alarmTimeView,alarmRingView;
	ToggleButton sundayToggle,mondayToggle,tuesdayToggle,wednesdayToggle,thursdayToggle,fridayToggle,saturdayToggle,vibraToggle;
	RadioButton everyWeekRadio,singleWeekRadio,doubleWeekRadio;
	SeekBar volumeSeekBar;
	Button cancelButton,commitButton;
	/**
	 * Holds the toggles in Sunday-to-Saturday order, so index i matches character i of the
	 * seven-character "date" string and the weekday labels.
	 */
	ArrayList<ToggleButton> dayToggles;
	ArrayList<RadioButton> weekRadios;
	/**
	 * When null, saveAlarm stores the alarm as silent.
	 */
	Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
	
	//alarm_list
	TextView currentTimeView;
	EditText currentWeekEdit;
	Button addAlarmButton;
	ListView alarmList;
	
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
        alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        
        //启动Alarm_Service
        Intent newIntent = new Intent(MainActivity.this, Alarm_Service.class); 
		// Started before the first broadcast, so the service is already running when the alarm
		// data is announced.
		newIntent.putExtra("msg", "start");
		startService(newIntent);
		
		notifyAlarmChanged();
    }
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Only the list screen is rebuilt on resume. The form keeps its half-filled fields when
		// the ringtone picker or time dialog returns.
		if(AlarmStateConstants.currentScreen == 0) showAlarmList();
		
    }

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Closes whichever cursor and helper the last query method left in the fields.
		cursor.close();
		dbHelper.close();
		// Resets the static screen flag so that the next launch shows the list.
		AlarmStateConstants.currentScreen = 0;
	}

	//双击返回键退出程序
	@Override
	public boolean onKeyUp(int keyCode,KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(AlarmStateConstants.currentScreen == 0)
			{
				// Zero means no earlier back press, so the first press only arms the two-second
				// window and shows a toast.
				if(lastBackPressTime == 0)
				{	
					lastBackPressTime = System.currentTimeMillis();
                    Toast.makeText(MainActivity.this, "再次点击返回键退出程序！", Toast.LENGTH_SHORT).show();
      
				}
				else
				{
					// The field now holds the previous press time minus the current time, a
					// negative gap in milliseconds. For example, presses at 10000 and 11500 give
					// -1500.
					lastBackPressTime -= System.currentTimeMillis();
      
					// A gap under 2000 ms exits. A slower second press restarts the window from
					// now.
					if(lastBackPressTime > -2000)
					{
						finish();
					}
					else
					{
						lastBackPressTime = System.currentTimeMillis();
						Toast.makeText(MainActivity.this, "再次点击返回键退出程序！", Toast.LENGTH_SHORT).show();
     
					}
				}
			}
			else
			{
				// From the add/edit screen, back returns to the list instead of counting toward
				// exit. Like the cancel button, it ends any edit.
				showAlarmList();
				editPosition = -1;
			}
		}
		
		// Returning false leaves the key to default handling after the screen switch or exit
		// above.
		return false;
	}
	
	/**    显示总闹铃列表视图    */
	final void showAlarmList()
	{
		
		//记载ListView位置信息
		if(alarmList!=null)
		{
			// Reads the old list before setContentView drops it. The child top lets the restore
			// run keep partial scrolling of the first row.
			savedScrollY = alarmList.getScrollY();
			savedFirstPosition = alarmList.getFirstVisiblePosition();
			View firstChild = alarmList.getChildAt(0);
			savedChildTop  = (firstChild == null) ?0 : firstChild.getTop();
		}
		
		
		// currentScreen 0 marks the list screen and 1 the add/edit screen; onResume, onKeyUp
		// and onDestroy branch on it.
		AlarmStateConstants.currentScreen = 0;
		
		// Each call inflates a new layout, so every view field and listener below is bound again.
		setContentView(R.layout.activity_main);
		addAlarmButton = (Button)findViewById(R.id.add_alarm);
	
		currentTimeView = (TextView)findViewById(R.id.current_time);
		currentWeekEdit = (EditText)findViewById(R.id.current_week);
		alarmList = (ListView)findViewById(R.id.alarm_list);

		currentTimeView.setOnClickListener(this);
		addAlarmButton.setOnClickListener(this);
		currentWeekEdit.addTextChangedListener(new WeekTextWatcher());
		alarmList.setOnItemClickListener(new ItemClickListener());
		alarmList.setOnItemLongClickListener(new ItemLongClickListener());
		
		//避免打开时调出软键盘
		currentWeekEdit.clearFocus();
		// Hides the soft keyboard so the week field does not grab input when the list appears.
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(currentWeekEdit.getWindowToken(), 0);
		
		// Runs after the WeekTextWatcher is attached, so its setText calls pass through the
		// watcher.
		updateCurrentWeek();	
	    
		// The adapter loads its rows from the database once, when it is built, so a new adapter is
		// made on each return to the list.
		AlarmAdapter adapter = new AlarmAdapter(MainActivity.this);
	    alarmList.setAdapter(adapter);
	    
	    //ListView定位到之前位置
	    ScrollRestoreRunnable scrollRestoreRunnable = new ScrollRestoreRunnable(MainActivity.this);
	    // The restore is posted to run 200 ms later instead of at once.
	    new Handler().postDelayed(scrollRestoreRunnable, 200);
	}
	
	/**    显示添加/修改闹铃视图    **/
	private void showAddAlarmView()
	{

		// Set before the layout change, so onResume and the back key treat the activity as being
		// on the form from here on.
		AlarmStateConstants.currentScreen = 1;
		
		setContentView(R.layout.alarm_add);
		
		//set the variable point to the widgets
		alarmTimeView = (TextView)findViewById(R.id.alarm_time);
		alarmRingView = (TextView)findViewById(R.id.alarm_ring);
		sundayToggle = (ToggleButton)findViewById(R.id.tg_Sunday);
		mondayToggle = (ToggleButton)findViewById(R.id.tg_Monday);
		tuesdayToggle = (ToggleButton)findViewById(R.id.tg_Tuesday);
		wednesdayToggle = (ToggleButton)findViewById(R.id.tg_Wednesday);
		thursdayToggle = (ToggleButton)findViewById(R.id.tg_Thursday);
		fridayToggle = (ToggleButton)findViewById(R.id.tg_Friday);
		saturdayToggle = (ToggleButton)findViewById(R.id.tg_Saturday);
		vibraToggle = (ToggleButton)findViewById(R.id.tg_vibra);
		
		everyWeekRadio = (RadioButton)findViewById(R.id.every_week);
		singleWeekRadio = (RadioButton)findViewById(R.id.single_week);
		doubleWeekRadio = (RadioButton)findViewById(R.id.double_week);
		volumeSeekBar = (SeekBar)findViewById(R.id.volume_SeekBar);
		cancelButton = (Button)findViewById(R.id.btn_cancel);
		commitButton = (Button)findViewById(R.id.btn_commit);
		
		//initialization
		volumeSeekBar.setProgress(80);
		// Volume and vibration defaults are set again every time the form opens. Edits then
		// overwrite them through loadAlarm.
		vibraToggle.setChecked(true);
		
		dayToggles = new ArrayList<ToggleButton>();
		dayToggles.add(sundayToggle);
		dayToggles.add(mondayToggle);
		dayToggles.add(tuesdayToggle);
		dayToggles.add(wednesdayToggle);
		dayToggles.add(thursdayToggle);	
		dayToggles.add(fridayToggle);
		dayToggles.add(saturdayToggle);
		
		// Index order gives the stored "week" value as index plus one, with 1 every week, 2 single
		// weeks and 3 double weeks.
		weekRadios = new ArrayList<RadioButton>();
		weekRadios.add(everyWeekRadio);
		weekRadios.add(singleWeekRadio);
		weekRadios.add(doubleWeekRadio);
		
		//set the listeners
		alarmTimeView.setOnClickListener(this);
		alarmRingView.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		commitButton.setOnClickListener(this);
		
		// Defaults for a new alarm are every day, every week, volume 80, vibration on and the
		// default alarm sound. loadAlarm clears whatever a stored alarm lacks.
		for(int i=0;i<dayToggles.size();i++) dayToggles.get(i).setChecked(true);
		weekRadios.get(0).setChecked(true);
		ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
	}
	
	/**    加载闹铃信息函数java    */
	public void loadAlarm(int id)
	{
		// The id is a cursor position over all rows, with row 0 being the week record. The caller
		// passes list position plus one.
		dbHelper = new DBHelper(MainActivity.this);
		cursor = dbHelper.queryAll("user_info", null);
		
		// If the row is missing, the form keeps the new-alarm defaults.
		if(cursor.moveToPosition(id))
		{
			String time = cursor.getString(cursor.getColumnIndex("time"));
			String date = cursor.getString(cursor.getColumnIndex("date"));
			String ring = cursor.getString(cursor.getColumnIndex("ring"));
			int week = cursor.getInt(cursor.getColumnIndex("week"));
			int volume = cursor.getInt(cursor.getColumnIndex("volume"));
			int vibra = cursor.getInt(cursor.getColumnIndex("vibra"));
		
			alarmTimeView.setText(time);
			volumeSeekBar.setProgress(volume);
			
			// Any stored value other than 1 or 2 is shown as double weeks.
			if(week == 1)
				everyWeekRadio.setChecked(true);
			else if(week == 2)
				singleWeekRadio.setChecked(true);
			else
				doubleWeekRadio.setChecked(true);
			
			// An eight-character date marks a one-time alarm (yyyyMMdd), so all seven toggles are
			// cleared. Otherwise, each '0' clears that weekday and each '1' keeps the default
			// check.
			for(int i=0;i<7;i++)
			{
				if(date.length() == 8 || date.charAt(i) == '0')
					dayToggles.get(i).setChecked(false);
			}
			
			if(vibra == 0)
				vibraToggle.setChecked(false);
			
			// For a silent alarm this is the literal text "静音", which has no content-provider
			// title. The else-if and catch branches below then show it as silent.
			ringtoneUri = Uri.parse(ring);
			
			try
			{
				// Looks up the sound's display title through the content resolver. Column 0 is the
				// only column requested.
				Cursor titleCursor = 
						MainActivity.this.getContentResolver().query(ringtoneUri, new String[]{MediaStore.MediaColumns.TITLE}, null, null, null);
			
				if(titleCursor != null)
				{
					if(titleCursor.moveToFirst())
					{
						String title = titleCursor.getString(0);
					
						alarmRingView.setText(title);
						
						Log.i(LOG_TAG, title);
					
						String[] columns = titleCursor.getColumnNames();
					
						for(String c : columns)
							Log.i(LOG_TAG, c);
					}
					titleCursor.close();
				}
				else if(ring.equals("静音"))
				{
					alarmRingView.setText(ring);
					volumeSeekBar.setProgress(0);
					volumeSeekBar.setEnabled(false);//静音时volumeSeekBar不可用
				}
				
			}catch(Exception e) {
				// Any failed lookup is shown as silent, with the volume set to zero and locked.
				alarmRingView.setText("静音");
				volumeSeekBar.setProgress(0);
				volumeSeekBar.setEnabled(false);//静音时volumeSeekBar不可用
				e.printStackTrace();
			}
		}
		
		cursor.close();
		dbHelper.close();
	}
	
	/**    更新当前周函数java    */
	private void updateCurrentWeek()
	{	
		// The same pattern is used to store and compare the Sunday date, so the string comparison
		// below is valid.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String cur_date = sdf.format(new Date(System.currentTimeMillis()));
	
		dbHelper = new DBHelper(MainActivity.this);
		cursor = dbHelper.queryAll("user_info", null);
		// The week record is always read from the first row.
		cursor.moveToFirst();//cursor到第一行
		String cur_week = cursor.getString(cursor.getColumnIndex("cur_week"));//格式为'id-yyyy-MM-dd'(当前周数-当周周日日期)
		
		Log.w("cur_week", cur_week);
		
		// Only a leading minus is removed. The count ends at the first remaining '-' and the
		// Sunday date follows it.
		if (cur_week.indexOf("-") == 0) cur_week = cur_week.substring(1);//若时间出现负数，则删去符号'-'
		
		Log.w("cur_week", cur_week);
		
		// The week number is set before the setText below so that the WeekTextWatcher, already
		// attached, sees no change and skips its database write.
		AlarmStateConstants.currentWeek = Integer.valueOf(cur_week.substring(0, cur_week.indexOf("-")));//更新当前周数
		
		currentWeekEdit.setText(cur_week.substring(0, cur_week.indexOf("-")));
		
		Calendar calendar = Calendar.getInstance();
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so it can index the label array
		// minus one.
		int cur_weekday = calendar.get(Calendar.DAY_OF_WEEK);//返回1~7的int类型（如日返回1）
		String[] text = {"日","一","二","三","四","五","六"};
		String weekText = "周" + text[cur_weekday - 1];
		
		currentTimeView.setText(cur_date + " " + weekText);
		
		int cur_dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);//得到本月的第i天
		// Subtracting the weekday and adding one moves back to Sunday. For example, Wednesday the
		// 10th (weekday 4) gives date 7. A result at or below zero rolls into the previous month.
		calendar.set(Calendar.DATE, cur_dayOfMonth - cur_weekday + 1);//设置为本周周日
		
		Log.w("cur_dayOfMonth-cur_Weekday", String.valueOf(cur_dayOfMonth - cur_weekday));
		
		long time = calendar.getTimeInMillis();
		String new_date = sdf.format(time);
		
		Log.w("new_Sunday", new_date);
		
		// The week count is only advanced when this week's Sunday differs from the stored one.
		if (!new_date.equals(cur_week.substring(cur_week.indexOf("-") + 1, cur_week.length())))//跨周,不同周周日日期不同
		{
			try
			{
				// Adds the whole weeks between the stored Sunday and this Sunday to the stored
				// count; WEEK_IN_MILLIS is 7 × 86400000 ms. The calendar keeps today's time of day
				// while the parsed date is midnight, and integer division drops that extra part.
				// For example, a stored Sunday 14 days back turns week 12 into week 14.
				long new_week = (time - sdf.parse(cur_week.substring(cur_week.indexOf("-") + 1, cur_week.length())).getTime()) / DateUtils.WEEK_IN_MILLIS + AlarmStateConstants.currentWeek;//跨周后当前周数自增
			
				Log.w("cur_week", cur_week.substring(cur_week.indexOf("-") + 1, cur_week.length()));
			
				// currentWeek still holds the old count during this setText, so the watcher also
				// writes the new count. The update below then writes the same value again.
				currentWeekEdit.setText(String.valueOf(new_week));
			
				AlarmStateConstants.currentWeek = (int)new_week;
			
				//update the current week and the time
				ContentValues cv = new ContentValues();
				cv.put("cur_week", String.valueOf(new_week) + "-" + new_date);
				// The week record is updated by id 1, while it is read from the first cursor row,
				// so the two must be the same row.
				dbHelper.updateById("user_info", cv, 1);
			
				Log.w("cur_week", String.valueOf(new_week) + "-" + new_date);
			} catch(ParseException e) {e.printStackTrace();}
		}
		
		cursor.close();
		dbHelper.close();
	}
	
	/**    查询闹铃信息列表函数java    */
	private ArrayList<HashMap<String, Object>> queryAlarmItems()
	{
		ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		Log.i("DBHelper", "init");
		dbHelper = new DBHelper(MainActivity.this);
		Log.i("DBHelper", "query");
		cursor = dbHelper.queryAll("user_info", null);
		// moveToFirst followed by moveToNext starts the loop at row 1, which skips the week
		// record. The list index is therefore the cursor position minus one.
		cursor.moveToFirst();
		
		while(cursor.moveToNext())
		{
			String time = cursor.getString(cursor.getColumnIndex("time"));
			int week = cursor.getInt(cursor.getColumnIndex("week"));
			String date = cursor.getString(cursor.getColumnIndex("date"));
			int is_switch = cursor.getInt(cursor.getColumnIndex("switch"));
			HashMap<String, Object> map = new HashMap<String, Object>();
			
			map.put("alarm_time", time);
			if (week == 1)
				map.put("alarm_week", "每周");
			else if (week == 2)
				map.put("alarm_week", "单周");
			else
				map.put("alarm_week", "双周");
			// "1111111" is every day. Any other seven-character string lists its checked weekdays.
			// An eight-character yyyyMMdd value is a one-time alarm.
			if (date.equals("1111111"))
				map.put("alarm_repeat", "每天 ");
			else if (date.length() != 8)
			{
				// For example, "0100010" gives "周一 五 ", which is Monday and Friday.
				String alarmRepeat = "周";
				String[] weekdays = new String[]{"日","一","二","三","四","五","六"};
				for (int i = 0; i < 7; i++)
				{
					if (date.charAt(i) == '1')
						alarmRepeat += weekdays[i] + " ";
				}
				map.put("alarm_repeat", alarmRepeat);
			}
			else
				map.put("alarm_repeat", "仅一次 ");
			// getView reads this status text back to set each row's switch, so the two labels must
			// match there.
			if (is_switch == AlarmStateConstants.STATE_ON)
				map.put("alarm_status", "开启");
			else
				map.put("alarm_status", "关闭");
			
			Log.w("is_switch", String.valueOf(is_switch));
			items.add(map);
		}
		
		
		cursor.close();
		dbHelper.close();
		
		return items;
	}
	
	/**    保存对闹铃的修改函数java    */
	private void saveAlarm()
	{
		String time = alarmTimeView.getText().toString();
		
		// An empty time means the picker was never used, so nothing is saved and a toast asks for
		// a time.
		if (!time.equals(""))
		{	
			//get the value of 'date'
			StringBuffer tempDate = new StringBuffer();
			// Builds one character per weekday in Sunday-first order. For example, Monday and
			// Friday checked gives "0100010".
			for(int i=0;i<dayToggles.size();i++)
			{
				if(dayToggles.get(i).isChecked())
					tempDate.append("1");
				else
					tempDate.append("0");
			}
			String date = tempDate.toString();
			
			Log.w("addAlarm", date);
			//if no weekday is chosen, ring once on the next matching date
			if (date.equals("0000000"))
			{
				Calendar calendar = Calendar.getInstance(Locale.CHINESE);
				// Compares times as HHMM numbers. For example, an alarm at "07:30" (730) set at
				// 08:15 (815) is not later than now, so it moves to tomorrow. An equal time also
				// moves, because the test uses <=.
				if (Integer.valueOf(time.substring(0,time.indexOf(":"))) * 100 + Integer.valueOf(time.substring(time.indexOf(":") + 1)) <= calendar.get(Calendar.HOUR_OF_DAY) * 100 + calendar.get(Calendar.MINUTE))
				{
					int cur_day = calendar.get(Calendar.DATE);
					calendar.set(Calendar.DATE, cur_day + 1);									
				}
				
				// The eight-digit date replaces "0000000", and that length is what marks a
				// one-time alarm elsewhere.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				date = sdf.format(calendar.getTime());
				
				Log.w("date_set", date);
			}
			
			
			//get the value of 'week'
			int week = 1;
			// If no radio is checked, the default of 1 (every week) is kept.
			for(int i=0;i<weekRadios.size();i++)
			{
				if(weekRadios.get(i).isChecked())
				{
					week = i + 1;
					break;
				}
			}
			
			Log.w("addAlarm", String.valueOf(week));
			
			//get the value of 'volume' and 'ring'
			String ring;
			int volume;
			// A null sound is stored as the text "静音" with volume 0, matching what loadAlarm
			// checks for.
			if(ringtoneUri == null)//静音时
			{
				ring = "静音";
				volume = 0;
			}
			else
			{
				ring = ringtoneUri.toString();
				volume = volumeSeekBar.getProgress();
			}
			
			//get the value of 'vibra'
			int vibra = 0;
			if(vibraToggle.isChecked()) vibra = 1;
			
			//save all alarm settings to DBMS
			ContentValues cv = new ContentValues();
			cv.put("time", time);
			cv.put("date", date);
			cv.put("week", week);
			cv.put("ring", ring);
			cv.put("volume", volume);
			cv.put("vibra", vibra);
			// Every saved alarm, new or edited, is switched on.
			cv.put("switch", "1");
			
			dbHelper = new DBHelper(MainActivity.this);
			
			// Inserts when the form was opened from the add button. Otherwise the row at
			// editPosition is rewritten through its "id" column, since the update works by id and
			// not by position.
			if(editPosition == -1)
			{
				dbHelper.insert("user_info", cv);
			}	
			else
			{
				cursor = dbHelper.queryAll("user_info", null);
				if(cursor.moveToPosition(editPosition))
				{
					int id = cursor.getInt(cursor.getColumnIndex("id"));
					dbHelper.updateById("user_info", cv, id);
				}
				editPosition = -1;
			}
			
			cursor.close();
			dbHelper.close();
			
			// The broadcast is sent before the list is rebuilt, after the database write has
			// finished.
			notifyAlarmChanged();
			showAlarmList();
		}
		else
			Toast.makeText(MainActivity.this, "请设置闹铃时间", Toast.LENGTH_SHORT).show();
	}
	
	private void showTimePicker()
	{		
		// The picker opens at the current time in 24-hour mode.
		Date curDate = new Date(System.currentTimeMillis());
		calendar.setTime(curDate);
		int curHour = calendar.get(Calendar.HOUR_OF_DAY);
		int curMinute = calendar.get(Calendar.MINUTE);
		
		TimePickerDialog timePickerDialog = 
				new TimePickerDialog(MainActivity.this, new AlarmTimeSetListener(MainActivity.this), curHour, curMinute, true);
		
		timePickerDialog.show();
	}
	
	private void showRingtonePicker()
	{
		Intent intent = new Intent();
		intent.setAction(RingtoneManager.ACTION_RINGTONE_PICKER);
		// The picker offers all sound types and hides the "default" entry.
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "设置闹玲铃声");
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
		
		// ringtoneUri changes only when a sound is picked, so a cancelled picker keeps the shown ring.
		Uri currentUri = RingtoneManager.getActualDefaultRingtoneUri(MainActivity.this, RingtoneManager.TYPE_ALARM);
		// Pre-selects the device's current default alarm sound, not the sound stored for this
		// alarm.
		if(currentUri != null)
		{
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentUri);
		}
		startActivityForResult(intent, 1);

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed pick returns before any default or field is changed.
		if(resultCode != RESULT_OK)
		{
			Log.w("setRingtone", "RESULT_NOT");
			return;
		}
		Log.w("setRingtone", "RESULT_OK");
		switch(requestCode)
		{
		case 1:
			Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			// The picked sound becomes the device's default alarm sound, and loadRingtoneTitle
			// then reads that default back into ringtoneUri.
			RingtoneManager.setActualDefaultRingtoneUri(MainActivity.this, RingtoneManager.TYPE_ALARM, uri);
			loadRingtoneTitle(RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
	}
	
	private void loadRingtoneTitle(int type)
	{
		// ringtoneUri is reassigned before the lookup, so saveAlarm uses this sound even if the
		// title query fails.
		ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(MainActivity.this, type);
		try
		{
			 Cursor titleCursor = 
					MainActivity.this.getContentResolver().query(ringtoneUri, new String[]{MediaStore.MediaColumns.TITLE}, null, null, null);
		
			if(titleCursor != null)
			{
				if(titleCursor.moveToFirst())
				{
					String title = titleCursor.getString(0);
				
					alarmRingView.setText(title);
					// Choosing a sound resets the volume to 80 and unlocks the bar, undoing the
					// silent state loadAlarm may have set.
					volumeSeekBar.setProgress(80);
					volumeSeekBar.setEnabled(true);//非静音时volumeSeekBar可用
					
					Log.i(LOG_TAG, title);
				
					String[] columns = titleCursor.getColumnNames();
				
					for(String c : columns)
						Log.i(LOG_TAG, c);
				}
				titleCursor.close();
			}
	
		}catch(Exception e) {
			// A failed title lookup shows the sound as silent with a locked, zeroed volume bar,
			// but ringtoneUri keeps the value read above.
			alarmRingView.setText("静音");
			volumeSeekBar.setProgress(0);
			volumeSeekBar.setEnabled(false);//静音时volumeSeekBar不可用
			e.printStackTrace();
		}
	}

	

	/**    点击监听函数    */
	@Override
	public void onClick(View v) 
	{	
		// One handler serves both layouts. Ids from the layout not currently shown never arrive.
		switch(v.getId())
		{
		case R.id.current_time:
			AuthorDialog authorDialog = new AuthorDialog(MainActivity.this, R.style.NobackDialog); 
			authorDialog.show();
			break;
		case R.id.add_alarm:
			showAddAlarmView();
			break;
		case R.id.btn_cancel:
			showAlarmList();
			// The form is left without saving, and the edit target is dropped so the next form
			// opens as a new alarm.
			editPosition = -1;
			break;
		case R.id.btn_commit:
			saveAlarm();
			break;
		case R.id.alarm_time:
			showTimePicker();
			break;
		case R.id.alarm_ring:
			showRingtonePicker();
			break;
		default:
			break;
		}	
	}
	
	/**    通知闹铃更改函数java    */
	public void notifyAlarmChanged()
	{
		// The receiver is chosen by the action string. The "addAlarm" extra is sent for adds,
		// edits, list opens and week changes alike.
		Intent newIntent = new Intent();
		newIntent.setAction("lyy.wjbzyzz.alarm_week_divided");
		newIntent.putExtra("msg", "addAlarm");
		sendBroadcast(newIntent);
	}
	
	
	
	/**    保存ListView数据源代码    */
	public final class ViewHolder
	{//管理控件类，其对象用于每次调用getView时获取控件的类
		/**
		 * Holds the five child views of one inflated row, kept as the row's tag so that recycled
		 * rows skip findViewById.
		 */
		public TextView timeView;
		public TextView weekView;
		public TextView repeatView;
		public TextView statusView;
		public ToggleButton switchView;
	}

	class AlarmAdapter extends BaseAdapter//定义适配器类
	{
		/**
		 * Filled once, when the adapter is built, so database changes show only after
		 * showAlarmList makes a new adapter.
		 */
		ArrayList<HashMap<String, Object>> alarmItems = queryAlarmItems();
		final MainActivity activity = MainActivity.this;
		private LayoutInflater inflater;

		public AlarmAdapter(Context context)
		{
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() 
		{
			return alarmItems.size();
		}

		@Override
		public Object getItem(int position) 
		{
			// The listeners in this activity use the position argument, not getItem or getItemId.
			return null;
		}

		@Override
		public long getItemId(int position) 
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// 自定义视图
			Log.v("MyListViewBase", "getView " + position + " " + convertView);
			ViewHolder holder = null;
			// A null convertView means a new row must be inflated. Otherwise the recycled row's
			// holder is reused and all its fields are overwritten below.
			if (convertView == null) //利用ViewHolder对象统一获取list_item的视图
			{
				convertView = inflater.inflate(R.layout.alarm_list_item, null);

				holder = new ViewHolder();
					
				holder.timeView = (TextView) convertView.findViewById(R.id.alarm_time);
				holder.weekView = (TextView) convertView.findViewById(R.id.alarm_week);
				holder.repeatView = (TextView) convertView.findViewById(R.id.alarm_repeat);
				holder.statusView = (TextView) convertView.findViewById(R.id.alarm_status);
				holder.switchView = (ToggleButton) convertView.findViewById(R.id.alarm_switch);
				convertView.setTag(holder);
			}
			else 
			{
				holder = (ViewHolder) convertView.getTag();
			}

			holder.weekView.setText(alarmItems.get(position).get("alarm_week")
					.toString());//更新TextView
			holder.repeatView.setText(alarmItems.get(position).get("alarm_repeat")
					.toString());//更新TextView
			holder.timeView.setText(alarmItems.get(position).get("alarm_time")
					.toString());//更新TextView
			holder.statusView.setText(alarmItems.get(position).get("alarm_status")
					.toString());//更新TextView
			// The switch follows the status text, so "关闭" (off) unchecks it and any other value
			// checks it.
			if (alarmItems.get(position).get("alarm_status").toString().equals("关闭"))
				holder.switchView.setChecked(false);
			else
				holder.switchView.setChecked(true);//更新switch_status
			
			// A new listener is attached on every bind, because a recycled row may now show a
			// different position.
			holder.switchView.setOnClickListener(new AlarmSwitchClickListener(this, position));
		
			return convertView;
		}
	}
	
	/******************* 内部类  ********************/
	/**    监听当前周数的输入内容变化    */
	private class WeekTextWatcher implements TextWatcher,OnFocusChangeListener
	{	
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) 
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) 
		{
		}

		@Override
		public void afterTextChanged(Editable s) 
		{
			// An empty field is ignored, so clearing the text changes nothing.
			if (!currentWeekEdit.getText().toString().equals(""))//不为空
			{
				// Any text here is parsed as a whole number. The count is then stored with this
				// week's Sunday.
				int new_week = Integer.valueOf(currentWeekEdit.getText().toString());
				// Nothing is written when the number is unchanged. This lets updateCurrentWeek set
				// the text without a write when currentWeek already matches.
				if (new_week != AlarmStateConstants.currentWeek)
				{
					AlarmStateConstants.currentWeek = new_week;
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					
					Calendar calendar = Calendar.getInstance();
					int cur_weekday = calendar.get(Calendar.DAY_OF_WEEK);//返回1~7的int类型（如日返回1）
					
					int cur_dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);//得到本月的第i天
					// Same Sunday calculation as updateCurrentWeek, so the stored date matches
					// what that method compares against.
					calendar.set(Calendar.DATE, cur_dayOfMonth - cur_weekday + 1);//设置为本周周日
					
					String date = sdf.format(calendar.getTimeInMillis());
					
					DBHelper dbHelper = new DBHelper(MainActivity.this);
					ContentValues cv = new ContentValues();
					cv.put("cur_week", String.valueOf(new_week) + "-" + date);
					// Writes the new count and Sunday to the week record at id 1.
					dbHelper.updateById("user_info", cv, 1);
					
					dbHelper.close();
					
					// Alarms depend on whether the week is single or double, so a changed count is
					// broadcast like an alarm change.
					notifyAlarmChanged();
					
				}
				
			}
		}
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) 
		{
			
		}
		
	}
	
	private class ItemClickListener implements OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id)
		{
			Log.w("alarm_list_Item_Clicked", "Click");
			
			//edit the alarm
			showAddAlarmView();
			// The layout must be shown first, since loadAlarm fills its widgets. Adding one skips
			// the week record in row 0.
			editPosition = position+1;
			loadAlarm(position+1);
		}
		
	}
	
	private class ItemLongClickListener implements OnItemLongClickListener
	{
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id)
		{
			Log.w("alarm_list_Item_Long_Clicked", "Click");
			
			// Gets the same cursor position, list index plus one, that editing uses.
			DeleteAlarmDialog deleteAlarmDialog = 
					new DeleteAlarmDialog(MainActivity.this, position + 1, R.style.NobackDialog);
	
			deleteAlarmDialog.getWindow().setGravity(Gravity.TOP);//设置位置在对话框的顶部
			deleteAlarmDialog.show();
			
			// The long press is consumed, so lifting the finger does not also open the edit form.
			return true;
		}
		
	}
	
	
	private class VolumeChangeListener implements OnSeekBarChangeListener
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
		{
	
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) 
		{
			
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) 
		{
			
		}
	}

	
	
	
	
}
