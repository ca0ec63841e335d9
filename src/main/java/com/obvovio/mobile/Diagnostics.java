/*
 * Exports this app's crash diagnostics into a ZIP file that the user creates through the system
 * document picker. choose opens that picker under the REQUEST code. save takes the picked Uri and
 * works on a background thread. It copies up to three exit traces as their own entries, then
 * writes an informe.txt report. The report holds device data, the recorded exits of this package,
 * and two files that GalactuzApplication writes in the files directory. The outcome is shown in a
 * dialog on the UI thread.
 */
package com.obvovio.mobile;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Exporta los registros que Android conserva sobre cierres de esta aplicación.
 * El archivo se escribe únicamente en la carpeta elegida mediante el selector
 * de documentos.
 */
public final class Diagnostics {
    /**
     * Request code for the picker started by choose, so the activity's result can be matched to
     * this export.
     */
    public static final int REQUEST = 812;

    /**
     * Asks the system to create a new openable zip document under a suggested name; if no app
     * handles ACTION_CREATE_DOCUMENT, a dialog says so instead of letting the exception escape.
     */
    public static void choose(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/zip");
        intent.putExtra(Intent.EXTRA_TITLE, "MU-GALACTUZ-diagnostico.zip");
        try {
            activity.startActivityForResult(intent, REQUEST);
        } catch (ActivityNotFoundException ignored) {
            new AlertDialog.Builder(activity)
                .setMessage("No hay un selector de archivos disponible en Android.")
                .setPositiveButton("Aceptar", null).show();
        }
    }

    /**
     * A null Uri writes nothing and shows no dialog; otherwise all file and system-service work
     * runs on a named thread so the UI thread is not blocked.
     */
    public static void save(final Activity activity, final Uri uri) {
        if (uri == null) return;
        new Thread(() -> {
            String message;
            // Mode "w" opens the target for writing; a null stream becomes an IOException so it
            // reaches the same failure message as every other error.
            try (OutputStream out = activity.getContentResolver().openOutputStream(
                uri, "w")) {
                if (out == null) throw new IOException("No output stream");
                // Closing the ZipOutputStream at the end of this block writes the archive's
                // central directory, so the file is a complete ZIP only when the block finishes
                // normally.
                try (ZipOutputStream zip = new ZipOutputStream(
                    new BufferedOutputStream(out))) {
                    // The report is built in memory and written last, so its counts cover every
                    // trace entry added before it.
                    StringBuilder report = new StringBuilder();
                    report.append("MU GALACTUZ — diagnóstico de cierres\n");
                    report.append("App: ").append(activity.getPackageName())
                        .append("\nVersión instalada: ")
                        .append(activity.getPackageManager()
                            .getPackageInfo(activity.getPackageName(), 0).versionName);
                    report.append("\nDispositivo: ").append(Build.MANUFACTURER)
                        .append(' ').append(Build.MODEL);
                    report.append("\nAndroid: ").append(Build.VERSION.RELEASE)
                        .append(" API ").append(Build.VERSION.SDK_INT);
                    report.append("\nABI: ").append(Arrays.toString(
                        Build.SUPPORTED_ABIS));
                    // Zero when the preference was never written; since exit timestamps are not
                    // below zero, every exit is then labelled ACTUAL further down.
                    long lastLaunch = activity.getSharedPreferences("mobile", Context.MODE_PRIVATE)
                        .getLong("last_launch", 0);
                    report.append("\nInforme generado UTC ms: ")
                        .append(System.currentTimeMillis());
                    report.append("\nÚltimo intento de abrir el juego UTC ms: ")
                        .append(lastLaunch);
                    report.append("\nMotor SHA256: bb19ed2b1b80d7e2d583967551d7bd1d721942809e40bb693d725df77baf47b5\n");
                    int saved = 0;
                    int traces = 0;
                    ActivityManager manager = (ActivityManager) activity.getSystemService(
                        Context.ACTIVITY_SERVICE);
                    // Requests at most 20 recorded exits of this package (pid 0 means any
                    // process). Only exits from the package's own process or one of its ":"
                    // subprocesses are kept. For example, pkg:remote passes but pkg.remote is
                    // skipped.
                    List<ApplicationExitInfo> exits = manager.getHistoricalProcessExitReasons(
                        activity.getPackageName(), 0, 20);
                    for (ApplicationExitInfo exit : exits) {
                        String process = exit.getProcessName();
                        if (!process.equals(activity.getPackageName()) &&
                            !process.startsWith(activity.getPackageName() + ":")) continue;
                        int reason = exit.getReason();
                        saved++;
                        // Native crash traces are stored with a .pb suffix, and every other trace
                        // with .txt.
                        boolean nativeTrace = reason == ApplicationExitInfo.REASON_CRASH_NATIVE;
                        report.append("\nCIERRE ").append(saved)
                            .append("\nFecha UTC ms: ").append(exit.getTimestamp())
                            .append("\nPID: ").append(exit.getPid())
                            .append("\nProceso: ").append(process);
                        // An exit at or after the last recorded launch time is ACTUAL, and an
                        // earlier one is ANTERIOR.
                        report.append("\nRespecto al último intento: ")
                            .append(exit.getTimestamp() >= lastLaunch ? "ACTUAL" : "ANTERIOR");
                        report.append("\nRazón: ").append(reason)
                            .append("\nEstado/señal: ").append(exit.getStatus());
                        report.append("\nPSS KiB: ").append(exit.getPss())
                            .append("\nRSS KiB: ").append(exit.getRss());
                        report.append("\nDescripción Android: ")
                            .append(exit.getDescription()).append('\n');
                        // The trace stream is closed whether or not it is copied. An IOException
                        // while opening or copying it is noted in the report, and the loop moves
                        // on to the next exit.
                        try (InputStream trace = exit.getTraceInputStream()) {
                            if (trace == null) {
                                report.append("Traza no disponible\n");
                            } else {
                                long stored = 0;
                                // Only the first three available traces get an entry. Later exits
                                // still have their details listed, but their traces are neither
                                // copied nor named in the report.
                                final int maximumStackTraces = 3;
                                if (traces < maximumStackTraces) {
                                    ZipEntry entry = new ZipEntry("cierre-" + saved +
                                        (nativeTrace ? ".pb" : ".txt"));
                                    zip.putNextEntry(entry);
                                    byte[] buffer = new byte[8192];
                                    int read;
                                    // Each trace is capped at 8 MiB (8388608 bytes) because each
                                    // read asks only for the room left. For example, with 8388000
                                    // bytes stored, the next read asks for at most 608, and the
                                    // loop then stops even if the trace is longer.
                                    long limit = 8 * 1024 * 1024;
                                    while (stored < limit &&
                                        (read = trace.read(buffer, 0, (int) Math.min(
                                            buffer.length, limit - stored))) != -1) {
                                        zip.write(buffer, 0, read);
                                        stored += read;
                                    }
                                    zip.closeEntry();
                                    traces++;
                                    report.append("Traza: ").append(entry.getName())
                                        .append(" (bytes: ").append(stored).append(")\n");
                                }
                            }
                        } catch (IOException error) {
                            report.append("Android no permitió leer la traza: ")
                                .append(error.getClass().getSimpleName()).append('\n');
                        }
                        // Stops after the tenth matching exit, so the report lists at most 10 of
                        // the up to 20 exits returned.
                        if (saved == 10) break;
                    }
                    // Written by the default uncaught-exception handler in GalactuzApplication.
                    // Only one read of up to 65536 chars is appended, so a longer file can be cut
                    // short. Finding the file also raises the trace count shown in the summary.
                    File javaCrash = new File(activity.getFilesDir(), "java-crash-last.txt");
                    if (javaCrash.isFile()) {
                        report.append("\nEXCEPCIÓN JAVA CAPTURADA\n");
                        try (Reader crash = new InputStreamReader(new FileInputStream(javaCrash),
                            StandardCharsets.UTF_8)) {
                            char[] chunk = new char[65536];
                            int read = crash.read(chunk);
                            if (read > 0) report.append(chunk, 0, read);
                        }
                        traces++;
                    }
                    // Lifecycle log kept by GalactuzApplication.event; as above, a single read of
                    // up to 32768 chars is appended.
                    File lifecycle = new File(activity.getFilesDir(), "game-lifecycle.txt");
                    if (lifecycle.isFile()) {
                        report.append("\nÚLTIMOS EVENTOS ANDROID DEL JUEGO\n");
                        try (Reader events = new InputStreamReader(new FileInputStream(lifecycle),
                            StandardCharsets.UTF_8)) {
                            char[] chunk = new char[32768];
                            int read = events.read(chunk);
                            if (read > 0) report.append(chunk, 0, read);
                        }
                    }
                    report.append("\nRegistros: ").append(saved)
                        .append(". Trazas: ").append(traces).append('\n');
                    report.append("No se han capturado campos de usuario ")
                        .append("o contraseña, ni registros de otras aplicaciones.\n");
                    // Written after all trace entries, so the report is the last entry in the
                    // archive.
                    zip.putNextEntry(new ZipEntry("informe.txt"));
                    zip.write(report.toString().getBytes(StandardCharsets.UTF_8));
                    zip.closeEntry();
                    // Even with zero matching exits the archive is valid and holds the report; the
                    // message then asks the user to reproduce the problem and export again.
                    message = saved == 0
                        ? "Se guardó el informe, pero Android no conserva un cierre del juego. Reproduce el fallo y vuelve a guardarlo."
                        : "Diagnóstico guardado. Envía el ZIP para analizar el cierre.";
                }
            } catch (Exception error) {
                // Any exception from opening, reading or writing, including a failed package
                // lookup, ends here with one generic message.
                message = "No se pudo guardar el diagnóstico. Elige otra carpeta e inténtalo nuevamente.";
            }
            final String result = message;
            // The dialog is posted to the UI thread and skipped if the activity is finishing or
            // destroyed by then, so nothing is attached to a window that is going away.
            activity.runOnUiThread(() -> {
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    new AlertDialog.Builder(activity).setTitle("Diagnóstico").setMessage(result)
                        .setPositiveButton("Aceptar", null).show();
                }
            });
        }, "MU-diagnostics-export").start();
    }
}
