/*
 * Restores MainActivity's alarm list scroll: scrolls by savedScrollY, then selects
 * savedFirstPosition at savedChildTop, and resets both of those to zero.
 */
package lyy.wjbzyzz.alarm_week_divided;

import android.util.Log;

class ScrollRestoreRunnable implements Runnable {
    final MainActivity activity;

    ScrollRestoreRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.alarmList.scrollBy(0, activity.savedScrollY);
        Log.w("list_Y", String.valueOf(activity.savedScrollY));
        activity.alarmList.setSelectionFromTop(activity.savedFirstPosition, activity.savedChildTop);
        activity.savedFirstPosition = 0;
        activity.savedChildTop = 0;
    }
}
