/*
 * Pads the view it is set on by the system bar and keyboard insets.
 */
package bridge;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

/** From API 35 the window is edge to edge: the root is padded so the page is under neither the system bars nor the keyboard. */
public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        // The union takes each side's larger inset, so an open keyboard sets the bottom padding;
        // returning CONSUMED keeps children from padding again.
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return WindowInsets.CONSUMED;
    }
}
