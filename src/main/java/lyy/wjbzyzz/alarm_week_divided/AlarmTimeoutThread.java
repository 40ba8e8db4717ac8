/*
 * Ends a ringing AlarmDialog by calling dismissAlarm after five minutes of sleep, or at once when
 * the close button interrupts the thread.
 */
package lyy.wjbzyzz.alarm_week_divided;

class AlarmTimeoutThread extends Thread {
    final AlarmDialog alarmDialog;

    AlarmTimeoutThread(AlarmDialog alarmDialog) {
        super();
        this.alarmDialog = alarmDialog;
    }

    @Override
    public void run() {
        try {
            //休眠5min
            Thread.sleep(1000 * 60 * 5);
            alarmDialog.dismissAlarm();
        } catch (InterruptedException e) {
            e.printStackTrace();
            //中断后也要关闭闹钟
            alarmDialog.dismissAlarm();
        }
    }
}
