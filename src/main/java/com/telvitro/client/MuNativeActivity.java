/*
 * Hosts the native game code and bridges soft-keyboard text input to it. onCreate builds an
 * EditText proxy, adds it to the decor view, and has VisibleIme turn it into a text field at the
 * bottom. showKeyboard copies the current text into the proxy, sets mKeyboardWanted and runs
 * ensureIme at once and again 200 ms later through ImeRetry. Each edit the user makes is sent
 * whole to nativeOnTextInput, and ENTER or a done, next or go action calls nativeOnEnterPressed
 * and hides the keyboard. mSyncingImeText and mLastInputText keep text pushed into the proxy from
 * being echoed back, and mKeyboardWanted gates both text forwarding and the retry.
 */
package com.telvitro.client;

import android.app.NativeActivity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.obvovio.mobile.GameMenu;
import com.obvovio.mobile.VisibleIme;

public class MuNativeActivity extends NativeActivity {

    private static final String TAG = "TelviTro";

    /**
     * Set only in showKeyboard's UI task and cleared by hideKeyboard, onPause and onDestroy; while
     * false, ensureIme and the text watcher do nothing.
     */
    public boolean mKeyboardWanted = false;
    /**
     * True only while syncProxyText calls setText, so the watcher ignores that change.
     */
    public boolean mSyncingImeText = false;
    /**
     * The last text sent or synced; it starts as null, so the first change is always forwarded,
     * even an empty one.
     */
    public String mLastInputText;

    private EditText mImeProxy;

    // Options bitfield from C++ (bit 0: password, remaining bits: max length).
    private volatile int mImeOptions = 0;

    /**
     * Receives the entire field contents, not just the typed characters.
     */
    private static native void nativeOnTextInput(String text);
    private static native void nativeOnDeleteText(int count);
    // Fired when ENTER/DONE is pressed in the IME.
    private static native void nativeOnEnterPressed();

    static {
        Log.i(TAG, "=== MuNativeActivity static initializer ===");
        try {
            Log.i(TAG, "Loading native library 'telvitro'...");
            // If loading fails the error is only logged, and any later native call throws
            // UnsatisfiedLinkError.
            System.loadLibrary("telvitro");
            Log.i(TAG, "Native library loaded successfully!");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Failed to load native library: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(TAG, "Exception loading native library: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "=== MuNativeActivity.onCreate() ===");
        try {
            super.onCreate(savedInstanceState);

            mImeProxy = new EditText(this) {
                @Override
                public boolean onKeyDown(int keyCode, KeyEvent event) {
                    // ENTER counts as submit; the Throwable catch stops a failing native call from
                    // breaking key handling, and returning true consumes the key.
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        Log.i(TAG, "onKeyDown: ENTER");
                        try {
                            nativeOnEnterPressed();
                        } catch (Throwable t) {}
                        hideKeyboard();
                        return true;
                    }
                    return super.onKeyDown(keyCode, event);
                }

                @Override
                public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
                    InputConnection conn = super.onCreateInputConnection(outAttrs);
                    // Set after super so the IME always gets these flags; the done action key goes
                    // to the editor-action listener below.
                    outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
                            | EditorInfo.IME_FLAG_NO_FULLSCREEN
                            | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
                            | EditorInfo.IME_ACTION_DONE;
                    return conn;
                }

                @Override
                public boolean onCheckIsTextEditor() { return true; }
            };

            configureImeProxy();

            mImeProxy.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                public void afterTextChanged(Editable s) {
                    // Forwards only the user's edits made while the keyboard is wanted, not
                    // programmatic syncs.
                    if (s == null || mSyncingImeText || !mKeyboardWanted) return;

                    final String newText = s.toString();
                    // For example, typing "b" after "a" sends "ab"; a later change that leaves the
                    // text as "ab" is not sent again.
                    if (!newText.equals(mLastInputText)) {
                        mLastInputText = newText;
                        nativeOnTextInput(newText);
                    }
                }
            });

            // Same ENTER path via the EditText's editor action
            mImeProxy.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Done, next and go all act as submit; any other action returns false, so
                    // default handling runs.
                    if (actionId == EditorInfo.IME_ACTION_DONE
                            || actionId == EditorInfo.IME_ACTION_NEXT
                            || actionId == EditorInfo.IME_ACTION_GO) {
                        Log.i(TAG, "onEditorAction: ENTER");
                        try {
                            nativeOnEnterPressed();
                        } catch (Throwable t) {
                        }
                        hideKeyboard();
                        return true;
                    }
                    return false;
                }
            });

            // The 1x1 size is replaced by VisibleIme.attach below, which also starts the field
            // GONE.
            mImeProxy.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
            mImeProxy.setBackgroundColor(Color.TRANSPARENT);
            mImeProxy.setFocusable(true);
            mImeProxy.setFocusableInTouchMode(true);
            mImeProxy.setSingleLine(true);

            // The decor view is a FrameLayout, which matches the FrameLayout params that
            // VisibleIme sets and casts to.
            ViewGroup rootView = (ViewGroup) getWindow().getDecorView();
            rootView.addView(mImeProxy);

            // Turn the proxy into a visible text field pinned bottom-center.
            VisibleIme.attach(this, mImeProxy);

            GameMenu.install(this);

            Log.i(TAG, "IME proxy view created");
        } catch (Exception e) {
            Log.e(TAG, "Exception in onCreate: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        Log.i(TAG, "=== MuNativeActivity.onStart() ===");
        super.onStart();
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "=== MuNativeActivity.onResume() ===");
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "=== MuNativeActivity.onPause() ===");
        // Clearing the flag makes a pending ImeRetry do nothing and stops text forwarding; the
        // keyboard itself is not hidden here.
        mKeyboardWanted = false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.i(TAG, "=== MuNativeActivity.onStop() ===");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "=== MuNativeActivity.onDestroy() ===");
        mKeyboardWanted = false;
        super.onDestroy();
    }

    /**
     * Sets defaults that VisibleIme.show later replaces with the type and length taken from
     * mImeOptions.
     */
    public void configureImeProxy() {
        EditText proxy = mImeProxy;
        // Plain visible text, no suggestions/auto-complete.
        proxy.setInputType(InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // Cap input length to 512 characters.
        proxy.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(512)
        });
    }

    /**
     * Runs on the UI thread; returns early unless the keyboard is wanted, so a retry that fires
     * after a hide does nothing. Window flags that block the IME are cleared, and adjust-nothing
     * keeps the window from resizing while VisibleIme moves the field using insets.
     */
    public void ensureIme() {
        if (!mKeyboardWanted || mImeProxy == null) return;

        Window window = getWindow();
        window.clearFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
            WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING |
            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        EditText proxy = mImeProxy;
        proxy.setVisibility(View.VISIBLE);

        // Show the proxy as a visible text field at the bottom.
        VisibleIme.show(this, proxy, mImeOptions);

        proxy.setFocusableInTouchMode(true);
        proxy.requestFocus();

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(proxy, 0);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    public void showKeyboard(final String currentText) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm == null || mImeProxy == null) return;

                    // Null is treated as empty; the text is synced and the cursor moved to the end
                    // before the field is shown.
                    String safe = (currentText == null) ? "" : currentText;
                    syncProxyText(safe);
                    mImeProxy.setSelection(mImeProxy.getText().length());
                    mImeProxy.requestFocus();

                    // Must be set before ensureIme, which returns early without it.
                    mKeyboardWanted = true;
                    ensureIme();
                    // Retry once the view has settled.
                    mImeProxy.postDelayed(new ImeRetry(MuNativeActivity.this), 200);

                    Log.i(TAG, "Keyboard show requested via IME proxy");
                } catch (Exception e) {
                    Log.e(TAG, "Exception in showKeyboard runOnUiThread: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Stored before the UI task is posted so ensureIme reads these options; the field is volatile
     * because this may be called off the UI thread.
     */
    public void showKeyboard(final String currentText, int options) {
        mImeOptions = options;
        showKeyboard(currentText);
    }

    public void hideKeyboard() {
        Log.i(TAG, "hideKeyboard() called");
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Cleared first, so a pending ImeRetry and any later text changes are ignored.
                    mKeyboardWanted = false;
                    // Hide the visible text field.
                    VisibleIme.hide(mImeProxy);
                    try {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        if (imm != null && mImeProxy != null) {
                            imm.hideSoftInputFromWindow(mImeProxy.getWindowToken(), 0);
                            Log.i(TAG, "Keyboard hidden");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Exception in hideKeyboard runOnUiThread: " + e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Exception in hideKeyboard: " + e.getMessage());
        }
    }

    public void syncProxyText(String newText) {
        if (mImeProxy != null) {
            final String safeText = (newText == null) ? "" : newText;
            // The finally block resets the flag even if setText throws; mLastInputText is updated
            // so later edits are compared against the synced text.
            mSyncingImeText = true;
            try {
                mImeProxy.setText(safeText);
                mLastInputText = safeText;
            } finally {
                mSyncingImeText = false;
            }
        }
    }
}
