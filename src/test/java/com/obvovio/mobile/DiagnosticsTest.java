/*
 * Tests the diagnostics export and the crash notice in PortalActivity. exit adds
 * ApplicationExitInfo records to the shadow ActivityManager, and the "mobile" preference
 * "last_launch" gives the time against which exits are judged. Diagnostics.choose or the
 * Diagnostics button starts a document picker, and save answers that picker with a cache file,
 * waits for the result dialog and reads back the ZIP's entries in order. Each test gets a new
 * instance, so controller and portal hold a freshly created activity that individual tests drive
 * further through start, resume and pause.
 */
package com.obvovio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    /**
     * Only create runs here; tests that need resume-time behaviour drive the later lifecycle steps
     * themselves.
     */
    private final ActivityController<PortalActivity> controller =
            Robolectric.buildActivity(PortalActivity.class).create();
    private final PortalActivity portal = controller.get();

    /**
     * A null trace builds the record without a trace stream, which the report must show as an
     * unavailable trace.
     */
    private void exit(String process, int reason, long timestamp, String trace) {
        ActivityManager manager = (ActivityManager) portal.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(process).setReason(reason).setTimestamp(timestamp)
                .setTraceInputStream(trace == null ? null
                        : new ByteArrayInputStream(trace.getBytes(StandardCharsets.UTF_8)))
                .build());
    }

    private static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no alert has been shown since the last reset.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /** Answers the picker with a file and returns the ZIP's entries once the result dialog shows. */
    private Map<String, String> save(String expectedMessage) throws Exception {
        File zip = new File(portal.getCacheDir(), "diagnostico.zip");
        // Answers the most recently started intent with RESULT_OK and a file URI in the cache,
        // which stands in for the document the user picked.
        shadowOf(portal).receiveResult(shadowOf(portal).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(zip)));
        // Matches on a prefix because the result message may go on after the expected text.
        Screen.await(() -> latestMessage() != null && latestMessage().startsWith(expectedMessage));
        // LinkedHashMap keeps entries in ZIP order, so tests can assert the order of the entry
        // names.
        Map<String, String> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    @Test
    public void diagnosticsAsksThePickerForAZip() {
        Screen.find(portal, "Diagn\u00f3stico").performClick();
        ShadowActivity.IntentForResult asked = shadowOf(portal).getNextStartedActivityForResult();
        assertEquals(812, asked.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.intent.getAction());
        assertEquals("application/zip", asked.intent.getType());
        assertEquals("MU-GALACTUZ-diagnostico.zip", asked.intent.getStringExtra(Intent.EXTRA_TITLE));

        // With activity checking on and no app handling CREATE_DOCUMENT, Robolectric refuses to
        // start the picker, and the second tap must show the "no file picker" message.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Screen.find(portal, "Diagn\u00f3stico").performClick();
        assertEquals("No hay un selector de archivos disponible en Android.", latestMessage());
    }

    @Test
    public void savesTheReportWithExitsTracesAndLogs() throws Exception {
        // Worked case: six exits are added, and the one for the process "com.obvovio.mobilex" must
        // be left out, which leaves five records (timestamps 5000, 4000, 3000, 2600 and 1000,
        // newest first). Four of them have traces, but only the three newest are written as files:
        // cierre-1.txt holds the trace from 5000, cierre-2.txt the one from 4000, and cierre-3.pb
        // the native-crash trace from 3000. The ANR at 1000 is fifth in the list, and because it
        // is older than last_launch 2000 it is marked ANTERIOR.
        portal.getSharedPreferences("mobile", 0).edit().putLong("last_launch", 2000).commit();
        exit("com.obvovio.mobile:game", ApplicationExitInfo.REASON_ANR, 1000, "anr-trace");
        exit("com.obvovio.mobilex", ApplicationExitInfo.REASON_CRASH, 2500, "other-app");
        exit("com.obvovio.mobile", ApplicationExitInfo.REASON_CRASH, 2600, null);
        exit("com.obvovio.mobile:game", ApplicationExitInfo.REASON_CRASH_NATIVE, 3000, "tombstone");
        exit("com.obvovio.mobile:game", ApplicationExitInfo.REASON_CRASH, 4000, "java-trace");
        exit("com.obvovio.mobile:game", ApplicationExitInfo.REASON_CRASH, 5000, "fourth-trace");
        // Both files are expected in the report under their own headings.
        Files.writeString(new File(portal.getFilesDir(), "java-crash-last.txt").toPath(), "Excepci\u00f3n: x.Y\n");
        Files.writeString(new File(portal.getFilesDir(), "game-lifecycle.txt").toPath(), "1 PID=2 created\n");
        Diagnostics.choose(portal);
        Map<String, String> zip = save("Diagn\u00f3stico guardado.");

        assertEquals(List.of("cierre-1.txt", "cierre-2.txt", "cierre-3.pb", "informe.txt"),
                new ArrayList<>(zip.keySet()));
        assertEquals("fourth-trace", zip.get("cierre-1.txt"));
        assertEquals("tombstone", zip.get("cierre-3.pb"));
        String report = zip.get("informe.txt");
        assertTrue(report.contains("App: com.obvovio.mobile\nVersi\u00f3n instalada: 1.0\nDispositivo: "));
        assertTrue(report.contains("Proceso: com.obvovio.mobile:game\nRespecto al \u00faltimo intento: ACTUAL"));
        assertTrue(report.contains("Traza no disponible"));
        assertTrue(report.contains("CIERRE 5\nFecha UTC ms: 1000"));
        assertTrue(report.contains("Respecto al \u00faltimo intento: ANTERIOR"));
        assertFalse(report.contains("com.obvovio.mobilex"));
        assertTrue(report.contains("EXCEPCI\u00d3N JAVA CAPTURADA\nExcepci\u00f3n: x.Y"));
        assertTrue(report.contains("\u00daLTIMOS EVENTOS ANDROID DEL JUEGO\n1 PID=2 created"));
        assertTrue(report.contains("Registros: 5. Trazas: 4"));
    }

    @Test
    public void savesTheReportAloneWithoutExitsAndNothingWhenCancelled() throws Exception {
        Diagnostics.choose(portal);
        // With no exit records, the ZIP must hold only informe.txt, and the message must say that
        // no game exit was kept.
        Map<String, String> zip = save("Se guard\u00f3 el informe, pero Android no conserva un cierre del juego");
        assertEquals(List.of("informe.txt"), new ArrayList<>(zip.keySet()));

        File cancelled = new File(portal.getCacheDir(), "diagnostico.zip");
        cancelled.delete();
        Diagnostics.choose(portal);
        // A cancelled picker returns no data, and no file may be created.
        shadowOf(portal).receiveResult(shadowOf(portal).getNextStartedActivity(),
                Activity.RESULT_CANCELED, null);
        Screen.await(() -> true);
        assertFalse(cancelled.exists());
    }

    @Test
    public void reportsEachCrashOfTheGameOnceWithItsCause() throws Exception {
        String[][] causes = {
                {String.valueOf(ApplicationExitInfo.REASON_CRASH_NATIVE), "El motor del juego se cerr\u00f3 inesperadamente."},
                {String.valueOf(ApplicationExitInfo.REASON_CRASH), "El motor del juego se cerr\u00f3 inesperadamente."},
                {String.valueOf(ApplicationExitInfo.REASON_ANR), "El juego dej\u00f3 de responder."},
                {String.valueOf(ApplicationExitInfo.REASON_LOW_MEMORY), "Android cerr\u00f3 el juego por falta de memoria."}};
        // Exits at 2000 + i come after last_launch 1000; the test starts, resumes and pauses
        // first, so each later resume is what triggers the notice.
        portal.getSharedPreferences("mobile", 0).edit().putLong("last_launch", 1000).commit();
        controller.start().resume().pause();
        for (int i = 0; i < causes.length; i++) {
            exit("com.obvovio.mobile:game", Integer.parseInt(causes[i][0]), 2000 + i, null);
            controller.resume();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("El juego se interrumpi\u00f3", shadowOf(dialog).getTitle().toString());
            assertTrue(latestMessage().startsWith(causes[i][1]));
            controller.pause();
            ShadowAlertDialog.reset();
            // A second resume without a new exit must show nothing, so each exit is reported only
            // once.
            controller.resume().pause();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
        exit("com.obvovio.mobile:game", ApplicationExitInfo.REASON_CRASH, 3000, null);
        controller.resume();
        // The positive button of the notice must open the document picker for the report.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.await(() -> true);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT,
                shadowOf(portal).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void reportsNothingForOtherExits() {
        // With no last_launch stored, an exit at 500 must produce no notice.
        exit("com.obvovio.mobile:game", ApplicationExitInfo.REASON_CRASH, 500, null);
        controller.start().resume().pause();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        portal.getSharedPreferences("mobile", 0).edit().putLong("last_launch", 1000).commit();
        // After last_launch 1000, an exit-self in the game process and a crash in the main process
        // must both stay silent.
        exit("com.obvovio.mobile:game", ApplicationExitInfo.REASON_EXIT_SELF, 2000, null);
        exit("com.obvovio.mobile", ApplicationExitInfo.REASON_CRASH, 2001, null);
        controller.resume();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void capturesAnUncaughtExceptionAndHandsItOn() throws Exception {
        // The original handler is restored in finally, so other tests keep the default behaviour.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        AtomicReference<Throwable> handed = new AtomicReference<>();
        try {
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handed.set(error));
            // onCreate is expected to install a handler that wraps the one set just above.
            RuntimeEnvironment.getApplication().onCreate();
            Throwable error = new IllegalStateException("secret-password");
            // Builds a chain of ten throwables: an IllegalStateException innermost and nine
            // RuntimeExceptions around it, all carrying the same message.
            for (int i = 0; i < 9; i++) {
                error = new RuntimeException("secret-password", error);
            }
            StackTraceElement[] frames = new StackTraceElement[70];
            for (int i = 0; i < frames.length; i++) {
                frames[i] = new StackTraceElement("a.B", "m" + i, "B.java", i);
            }
            // Only the outermost throwable gets these 70 frames; the causes keep the stack traces
            // captured when they were created.
            error.setStackTrace(frames);
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), error);
            // The same throwable must reach the earlier handler, while the saved text drops every
            // message. The text keeps frames m0 to m63, which is 64 of the 70 frames, and holds
            // eight "Excepción: " headers, so the innermost IllegalStateException is never
            // written.
            assertSame(error, handed.get());
            String text = Files.readString(new File(portal.getFilesDir(), "java-crash-last.txt").toPath());
            assertFalse(text.contains("secret-password"));
            assertTrue(text.contains("Excepci\u00f3n: java.lang.RuntimeException\n  at a.B.m0(B.java:0)"));
            assertTrue(text.contains("a.B.m63(") && !text.contains("a.B.m64("));
            assertEquals(8, text.split("Excepci\u00f3n: ", -1).length - 1);
            assertFalse(text.contains("IllegalStateException"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
