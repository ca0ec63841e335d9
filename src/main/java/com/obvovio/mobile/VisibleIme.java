package com.obvovio.mobile;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Insets;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

// Turns the IME proxy EditText into a visible text field pinned to the bottom
// of the screen.
//
// Sizing notes: we track the bottom-most visible inset (IME bottom, OR system
// bar bottom, whichever is bigger). When the bottom nav is up but the IME is
// closed we still need to move the field up, otherwise it's hidden behind the
// nav bar.
//
// All callers must drive this from the UI thread.
public final class VisibleIme {
    private static int dp(Activity activity, int n) {
        float d = activity.getResources().getDisplayMetrics().density;
        return Math.round(n * d);
    }

    // Styles the EditText and pins it to the bottom of the screen. Must be called once during onCreate.
    public static void attach(Activity activity, final EditText edit) {
        edit.setVisibility(View.GONE);
        edit.setTextColor(Color.WHITE);
        edit.setHintTextColor(0xffd0d0d0);
        edit.setBackgroundColor(0xf018202b);
        edit.setPadding(dp(activity, 16), dp(activity, 4), dp(activity, 16), dp(activity, 4));
        edit.setTextSize(20f);
        edit.setElevation(dp(activity, 24));
        edit.setSingleLine(true);
        edit.setHint("Escribe aquí");
        edit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING | EditorInfo.IME_ACTION_DONE);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                dp(activity, 58),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.leftMargin = lp.rightMargin = dp(activity, 16);
        lp.bottomMargin = dp(activity, 8);
        edit.setLayoutParams(lp);

        edit.setOnApplyWindowInsetsListener((vOverlay, insets) -> {
            Insets imeIns = insets.getInsets(WindowInsets.Type.ime());
            Insets navIns = insets.getInsets(WindowInsets.Type.systemBars());
            FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) edit.getLayoutParams();
            int desiredBottom = Math.max(imeIns.bottom, navIns.bottom) + dp(activity, 8);
            if (p.bottomMargin != desiredBottom) {
                p.bottomMargin = desiredBottom;
                edit.setLayoutParams(p);
            }
            return insets;
        });
    }

    // Options: bit 0 selects password entry, the remaining bits hold the max length (1..512, else 512).
    public static void show(Activity activity, EditText edit, int options) {
        boolean isPass = (options & 1) != 0;
        int maxlen = (options >>> 1);
        if (maxlen < 1 || maxlen > 512) maxlen = 512;

        int t = InputType.TYPE_CLASS_TEXT
              | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
              | (isPass ? InputType.TYPE_TEXT_VARIATION_PASSWORD
                        : InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        if (edit.getInputType() != t) edit.setInputType(t);
        edit.setTransformationMethod(isPass ? PasswordTransformationMethod.getInstance() : null);
        edit.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(maxlen)
        });
        edit.setVisibility(View.VISIBLE);
        edit.bringToFront();
        edit.requestApplyInsets();
    }

    public static void hide(EditText edit) {
        edit.clearFocus();
        edit.setVisibility(View.GONE);
    }

    private VisibleIme() {}
}
