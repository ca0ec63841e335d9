package stubs;

import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implements;

/**
 * Empty shadow of android.content.pm.SigningInfo: Robolectric's own answers no signers unless a
 * test sets them; this one lets the platform's parsed signers through, as a device does.
 */
@Implements(SigningInfo.class)
public class ShadowSigningInfo {
}
