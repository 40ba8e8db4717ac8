/*
 * Prints the launched first screen as plain text, for a person to read, with no assertions. print
 * walks the decor view depth-first: each child of an AdapterView becomes one line built by texts,
 * any other TextView prints alone, and other containers are entered child by child in layout
 * order.
 */
package lyy.wjbzyzz.alarm_week_divided;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of starting the app: Robolectric stands in for the device. Like the launcher, it
 * resolves the app's MAIN/LAUNCHER activity from the manifest, creates it with that intent through
 * resume, runs the main looper, and prints what the first screen shows, one line a list row.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launch() throws Exception {
        dalvik.system.CloseGuard.setEnabled(false); // the device's leak reports would bury the screen
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The activity class is taken by name from the resolved manifest entry, so no app class is
        // referenced directly.
        String name = pm.resolveActivity(intent, 0).activityInfo.name;
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
        // Draining the looper lets posted start-up work finish before the view tree is read.
        shadowOf(Looper.getMainLooper()).idle();
        print(activity.getWindow().getDecorView());
    }

    static void print(View view) {
        // The row test comes first, so a list row that is itself a TextView still prints through
        // texts as one line.
        if (view.getParent() instanceof AdapterView) {
            System.out.println(texts(view).trim());
        } else if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }

    static String texts(View view) {
        // Each text gets a trailing space, which print trims from the end of the line; views that
        // are neither text nor containers add nothing.
        if (view instanceof TextView) return ((TextView) view).getText() + " ";
        String row = "";
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) row += texts(((ViewGroup) view).getChildAt(i));
        return row;
    }
}
