/*
 * Keeps the page clear of the status and navigation bars by padding the view it is set on with the
 * system-bar insets it is handed, and passes the insets on unchanged.
 */
package app.export;

import android.view.View;
import android.view.WindowInsets;

/** Pads the full-screen container by the system-bar insets. */
public final class WindowInsetsListener implements View.OnApplyWindowInsetsListener {
    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        view.setPadding(
                insets.getSystemWindowInsetLeft(),
                insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(),
                insets.getSystemWindowInsetBottom());
        return insets;
    }
}
