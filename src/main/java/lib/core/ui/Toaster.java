package lib.core.ui;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

/**
 * A toast shown at the gravity set for the whole process (none set: the system's place).
 * Duration 0 is short, 1 long, as in Toast.
 */
public class Toaster {

    private static int gravity;

    private final Context context;
    private final CharSequence text;
    private final Toast toast;

    private Toaster(Context context, CharSequence text, int duration) {
        this.context = context;
        this.text = text;
        this.toast = Toast.makeText(context, text, duration);
    }

    public static void setGravity(int gravity) {
        Toaster.gravity = gravity;
    }

    public static Toaster makeText(Context context, CharSequence text, int duration) {
        return new Toaster(context, text, duration);
    }

    public static Toaster makeText(Context context, @StringRes int resId, int duration) {
        return new Toaster(context, context.getText(resId), duration);
    }

    /**
     * Shows the text on the drawable instead of the system's toast frame.
     */
    public Toaster setBackground(@DrawableRes int resId) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setBackgroundResource(resId);
        toast.setView(view);
        return this;
    }

    public void show() {
        if (gravity != 0) {
            toast.setGravity(gravity, 0, toast.getYOffset());
        }
        toast.show();
    }
}
