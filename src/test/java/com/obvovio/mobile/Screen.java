/*
 * Helpers for the activity tests. find walks a view tree depth first for the first TextView whose
 * text starts with a prefix. await repeatedly idles the main looper until a condition holds, so
 * callbacks posted by background threads get run.
 */
package com.obvovio.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

/** Test helpers: finds a text on the screen and runs the main looper until a condition holds. */
final class Screen {
    /**
     * Returns the first match in child order, or null if there is none. Buttons match too, since
     * they extend TextView.
     */
    static TextView find(View view, String prefix) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), prefix);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static TextView find(Activity activity, String prefix) {
        return find(activity.getWindow().getDecorView(), prefix);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 20 seconds. Each round runs the pending main-looper tasks, tests the
        // condition, then sleeps 20 ms so background threads can progress.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        // Reached only when the deadline passes without the condition ever holding.
        throw new AssertionError("timed out");
    }

    private Screen() {}
}
