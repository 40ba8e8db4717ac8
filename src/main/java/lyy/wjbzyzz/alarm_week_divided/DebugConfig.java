package lyy.wjbzyzz.alarm_week_divided;

/**
 * 调试开关
 */
public final class DebugConfig {
    /**
     * 调试开关
     */
    public static final boolean DEBUG = false;
}
