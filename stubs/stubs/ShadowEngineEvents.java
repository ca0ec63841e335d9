package stubs;

import android.util.Log;

import com.obvovio.mobile.QuickActions;
import com.telvitro.MobileWebRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine libtelvitro's event entry: MobileWebRenderer.nativeOnJSEvent
 * logs each event under ShadowEngine's tag and answers "galactuz.scene" by reporting the player
 * in a map, as the engine does through QuickActions.setInMap.
 */
@Implements(MobileWebRenderer.class)
public class ShadowEngineEvents {
    @Implementation
    protected static void nativeOnJSEvent(String eventName, String jsonData) {
        Log.i(ShadowEngine.TAG, "nativeOnJSEvent " + eventName + " " + jsonData);
        if ("galactuz.scene".equals(eventName)) {
            QuickActions.setInMap(true);
        }
    }
}
