/*
 * Drives the launcher activity under Robolectric and checks three things: its labels appear; its
 * network probe reports a reachable server while a local GameServer listens and an unreachable one
 * after it closes; and the play button starts the game activity only when the ABI and GLES checks
 * pass. Screen.find locates views by text prefix, and Screen.await pumps the main looper until the
 * background probe's result has been posted.
 */
package com.obvovio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import stubs.GameServer;

@RunWith(RobolectricTestRunner.class)
public class PortalActivityTest {
    @Test
    public void buildsTheLauncherScreen() {
        PortalActivity portal = Robolectric.buildActivity(PortalActivity.class).create().get();
        for (String text : new String[] {"Mu GalactuZ  \u00b7  S6 UP19.1", "Bienvenido a Mu GalactuZ",
                "Comprobando conexi\u00f3n\u2026", "Internet \u00b7 127.0.0.1", "Entrar al juego  \u203a",
                "Comprobar red", "Diagn\u00f3stico", "Buscando actualizaciones\u2026"}) {
            // The text doubles as the failure message, so a missing label is named in the report.
            // Because matching is by prefix, each entry only needs to begin a view's text.
            assertNotNull(text, Screen.find(portal, text));
        }
    }

    @Test
    public void probesTheServerAtStartAndOnRequest() throws Exception {
        PortalActivity portal;
        TextView status;
        Button check;
        // status and check are declared outside the try so they outlive the server. The second
        // probe below runs after close, when nothing listens on the port any more.
        try (GameServer server = new GameServer()) {
            portal = Robolectric.buildActivity(PortalActivity.class).create().get();
            status = Screen.find(portal, "Comprobando");
            check = (Button) Screen.find(portal, "Comprobar red");
            // The button stays disabled while the startup probe runs and is enabled again once the
            // result is shown.
            assertFalse(check.isEnabled());
            Screen.await(() -> status.getText().toString().startsWith("\u25CF Servidor accesible"));
            assertEquals(0xFF65EFB0, status.getCurrentTextColor());
            assertTrue(check.isEnabled());
        }
        check.performClick();
        assertFalse(check.isEnabled());
        assertEquals("Comprobando conexi\u00f3n\u2026", status.getText().toString());
        // close() joins the accept thread first, so this probe reliably fails to connect.
        Screen.await(() -> status.getText().toString().startsWith("\u25CF No se pudo contactar al servidor"));
        assertEquals(0xFFFFCF77, status.getCurrentTextColor());
        assertTrue(check.isEnabled());
    }

    @Test
    public void opensTheGameOnlyOnASupportedDevice() {
        ActivityController<PortalActivity> controller =
                Robolectric.buildActivity(PortalActivity.class).setup();
        PortalActivity portal = controller.get();
        Button play = (Button) Screen.find(portal, "Entrar al juego");
        // With only x86_64 supported, the click must show the incompatibility dialog and start no
        // activity.
        ShadowBuild.setSupportedAbis(new String[] {"x86_64"});
        play.performClick();
        assertEquals("Dispositivo no compatible",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(null, shadowOf(portal).getNextStartedActivity());

        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        ConfigurationInfo gles = new ConfigurationInfo();
        // 0x30000 means GLES 3.0, with the major version in the upper 16 bits. Together with
        // arm64-v8a, this lets the launch go through.
        gles.reqGlEsVersion = 0x30000;
        shadowOf((ActivityManager) portal.getSystemService(Context.ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(gles);
        play.performClick();
        // A launch stores a nonzero last_launch time in the "mobile" preferences, then locks the
        // button behind a progress label.
        assertNotEquals(0, portal.getSharedPreferences("mobile", 0).getLong("last_launch", 0));
        assertFalse(play.isEnabled());
        assertEquals("Abriendo el juego\u2026", play.getText().toString());
        assertEquals("com.telvitro.client.MuNativeActivity",
                shadowOf(portal).getNextStartedActivity().getComponent().getClassName());

        // Pausing and resuming restores the button and its label, so the game can be launched
        // again after returning.
        controller.pause().resume();
        assertTrue(play.isEnabled());
        assertEquals("Entrar al juego  \u203a", play.getText().toString());
    }
}
