/*
 * Shows the author_dialog layout in a cancelable dialog; the context must be an Activity, since it
 * is cast to get the inflater.
 */
package lyy.wjbzyzz.alarm_week_divided;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

public class AuthorDialog extends Dialog {

    Context context;
    RelativeLayout layout;

    public AuthorDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
        setCancelable(true);
        LayoutInflater inflater = ((Activity) this.context).getLayoutInflater();
        layout = (RelativeLayout) inflater.inflate(R.layout.author_dialog, null);
        setContentView(layout);
    }

}
