package com.obvovio.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.GameServer;
import stubs.UpdateServer;

/**
 * The start (mvn test -Pstart): Robolectric creates GalactuzApplication from the manifest, then
 * this opens the manifest's launcher activity as Android does, runs the main looper until the
 * probe and the update check have answered, and prints the texts on the screen. The update
 * server stand-in serves a release.json for the installed version; the game server stand-in
 * listens unless -Dgame.server=off.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File served = Files.createTempDirectory("updates").toFile();
        Files.writeString(new File(served, "release.json").toPath(), new JSONObject()
                .put("package", app.getPackageName())
                .put("versionCode", app.getPackageManager()
                        .getPackageInfo(app.getPackageName(), 0).getLongVersionCode()).toString());
        GameServer server = "off".equals(System.getProperty("game.server")) ? null : new GameServer();
        try (AutoCloseable updates = UpdateServer.launch(served)) {
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = Robolectric.buildActivity(
                    Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class),
                    launcher).setup().get();
            List<String> texts = new ArrayList<>();
            for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                texts.clear();
                collect(activity.getWindow().getDecorView(), texts);
                if (texts.stream().noneMatch(text -> text.endsWith("\u2026"))) {
                    break;
                }
                Thread.sleep(100);
            }
            System.out.println(app.getClass().getSimpleName() + " \u00b7 " + activity.getClass().getSimpleName());
            texts.forEach(System.out::println);
        } finally {
            if (server != null) {
                server.close();
            }
        }
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
