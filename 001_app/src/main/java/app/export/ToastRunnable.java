/*
 * Wraps one message as a Runnable that shows it as a long toast on the given activity, so it can
 * be posted to the UI thread.
 */
package app.export;

import android.widget.Toast;

import com.dranedor.toolkit.MainActivity;

/** Shows a message as a long toast. */
public final class ToastRunnable implements Runnable {
    public final MainActivity activity;
    public final String message;

    public ToastRunnable(MainActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
