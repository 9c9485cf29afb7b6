/*
 * Decides what one back gesture does on Android 13+ by checking the activity's state in a fixed
 * order.
 */
package app.export;

import android.window.OnBackInvokedCallback;

import com.dranedor.toolkit.MainActivity;

/**
 * Back handling on Android 13+: leaves a fullscreen view first, then goes back in the page,
 * then closes the activity.
 */
public final class BackPressHandler implements OnBackInvokedCallback {
    public final MainActivity activity;

    public BackPressHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBackInvoked() {
        // A shown fullscreen view is closed first, so back never moves page history while a view
        // is fullscreen.
        if (activity.customView != null) activity.hideCustomView();
        else if (activity.webView.canGoBack()) activity.webView.goBack();
        else activity.finish();
    }
}
