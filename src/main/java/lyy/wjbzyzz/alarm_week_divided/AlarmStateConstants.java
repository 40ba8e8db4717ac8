/*
 * Holds the alarm switch values, plus mutable static counters currentWeek and currentScreen.
 */
package lyy.wjbzyzz.alarm_week_divided;

public class AlarmStateConstants {
    /**
     * 闹钟的开关属性值
     * 0代表闹钟关闭，1代表闹钟开启
     */
    public static final int STATE_OFF = 0, STATE_ON = 1;

    public static int currentWeek = 0, currentScreen = 0;
}
