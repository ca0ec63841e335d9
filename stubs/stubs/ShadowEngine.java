package stubs;

import android.util.Log;

import com.telvitro.client.MuNativeActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine libtelvitro, which can't be had here: the game activity's native
 * methods log each call under the tag "TelviTroEngine"; the web renderer's events are
 * ShadowEngineEvents'.
 */
@Implements(MuNativeActivity.class)
public class ShadowEngine extends ShadowNativeActivity {
    public static final String TAG = "TelviTroEngine";

    @Implementation
    protected static void nativeOnTextInput(String text) {
        Log.i(TAG, "nativeOnTextInput " + text);
    }

    @Implementation
    protected static void nativeOnDeleteText(int count) {
        Log.i(TAG, "nativeOnDeleteText " + count);
    }

    @Implementation
    protected static void nativeOnEnterPressed() {
        Log.i(TAG, "nativeOnEnterPressed");
    }
}
