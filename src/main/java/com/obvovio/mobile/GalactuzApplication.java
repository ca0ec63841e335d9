/*
 * Keeps two small files in the app's files directory that Diagnostics later packs into its report:
 * a lifecycle log of one specific activity class and the last uncaught Java exception. onCreate
 * installs a default exception handler that writes the crash file and then hands the crash on. It
 * also registers activity callbacks that feed event and add or remove the QuickActions overlay.
 * The gameStarted flag is read and set only inside the synchronized event method. It keeps
 * memory-pressure lines out of the log until that activity has logged an event in this process.
 */
package com.obvovio.mobile;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public final class GalactuzApplication extends Application {
    /**
     * Set by the first logged activity event and never cleared within the process.
     */
    private boolean gameStarted;

    /**
     * Events from any activity other than the named class are dropped. A newSession event
     * (activity creation) truncates the file, and the others append. Any exception is swallowed so
     * logging can never crash the app.
     */
    private synchronized void event(Activity activity, String name, boolean newSession) {
        if (activity != null &&
            !activity.getClass().getName().equals("com.telvitro.client.MuNativeActivity")) return;
        if (activity == null && !gameStarted) return;
        gameStarted = true;
        try {
            File file = new File(getFilesDir(), "game-lifecycle.txt");
            boolean append = !newSession;
            // A file already over 24000 bytes is restarted from this line. For example, a "paused"
            // event arriving with a 24100-byte file begins a fresh log.
            if (append && file.length() > 24000) append = false;
            try (PrintWriter out = new PrintWriter(new OutputStreamWriter(
                new FileOutputStream(file, append), "UTF-8"))) {
                // Each line holds wall-clock ms, the process id and the event name, plus the
                // finishing and configuration-change flags when an activity is present.
                out.println(System.currentTimeMillis() + " PID=" +
                    android.os.Process.myPid() + " " + name +
                    (activity == null ? "" :
                        " finishing=" + activity.isFinishing() +
                        " configChange=" + activity.isChangingConfigurations()));
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Has no activity, so it is written only once the named activity has logged at least once.
        event(null, "memory-pressure=" + level, false);
    }

    @Override public void onCreate() {
        super.onCreate();
        // Captured before replacement so the crash can still be passed to the earlier handler
        // after the file is written.
        final Thread.UncaughtExceptionHandler previous =
            Thread.getDefaultUncaughtExceptionHandler();
        // Overwrites java-crash-last.txt with exception class names and stack frames only, never
        // messages. It follows the cause chain for up to 8 levels with at most 64 frames each, and
        // ignores write failures so the crash still propagates.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            try {
                File file = new File(getFilesDir(), "java-crash-last.txt");
                try (PrintWriter out = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(file), "UTF-8"))) {
                    out.println("Mobile 9 Surface — excepción Java");
                    out.println("Fecha UTC ms: " + System.currentTimeMillis());
                    out.println("PID: " + android.os.Process.myPid());
                    Throwable current = error;
                    for (int depth = 0; current != null && depth < 8; depth++) {
                        out.println("Excepción: " + current.getClass().getName());
                        StackTraceElement[] frames = current.getStackTrace();
                        for (int i = 0; i < Math.min(frames.length, 64); i++) {
                            out.println("  at " + frames[i]);
                        }
                        Throwable cause = current.getCause();
                        // A cause that points to itself would loop forever; the depth limit of 8
                        // also stops longer cause cycles.
                        if (cause == current) break;
                        current = cause;
                    }
                    out.println("Mensajes e inputs omitidos para proteger las credenciales.");
                }
            } catch (Throwable ignored) {}
            // With no earlier handler, the process is killed and exits with status 10, so it does
            // not keep running after an uncaught exception.
            if (previous != null) previous.uncaughtException(thread, error);
            else { android.os.Process.killProcess(android.os.Process.myPid()); System.exit(10); }
        });
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle b) {
                event(a, "created", true);
            }
            @Override public void onActivityStarted(Activity a) {
                event(a, "started", false);
            }
            @Override public void onActivityResumed(Activity a) {
                event(a, "resumed", false);
                if (a.getClass().getName().equals(
                    "com.telvitro.client.MuNativeActivity")) {
                    // Posting to the decor view runs the overlay setup on a later main-loop pass,
                    // and the check skips it if the activity started finishing in the meantime.
                    a.getWindow().getDecorView().post(() -> {
                        if (!a.isFinishing() && !a.isDestroyed()) {
                            QuickActions.ensureOverlay(a);
                        }
                    });
                }
            }
            @Override public void onActivityPaused(Activity a) {
                event(a, "paused", false);
            }
            @Override public void onActivityStopped(Activity a) {
                event(a, "stopped", false);
                // Runs for every activity, not only the named one, on stop and again on destroy.
                QuickActions.removeOverlay(a);
            }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {
                event(a, "save-state", false);
            }
            @Override public void onActivityDestroyed(Activity a) {
                event(a, "destroyed", false);
                QuickActions.removeOverlay(a);
            }
        });
    }
}
