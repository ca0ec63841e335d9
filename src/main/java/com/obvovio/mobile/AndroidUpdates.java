/*
 * Checks a release manifest over HTTPS, downloads the listed parts into one cache file while
 * hashing each part and the whole, and hands the verified package to the system installer. check
 * runs on a worker thread and compares the manifest's versionCode with the installed one; when it
 * is newer, check calls download on the UI thread. download runs its own worker, validates sizes,
 * digests, package name, version and signers, renames the part file to the path apk returns, and
 * calls install. install either opens the installer or, lacking permission, sends the user to
 * settings and sets pendingInstall so resume can retry. The static flags are shared by every
 * caller and stop a second check or download from starting while one runs.
 */
package com.obvovio.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Nuestro comprobador ligero de actualizaciones. El manifiesto y las partes
 * se descargan por HTTPS desde el endpoint público del catálogo; la apertura
 * del instalador del sistema exige autorización explícita del usuario.
 */
public final class AndroidUpdates {

    /**
     * Every fetched URL must start with this prefix, and connection rejects anything else,
     * including part URLs read from the manifest.
     */
    private static final String ROOT =
            "https://updates.example/android/";

    /**
     * Set by check until its worker ends, so repeated check calls return at once.
     */
    private static boolean checking;
    /**
     * Set for the whole download worker, and check also refuses to start while it is true.
     */
    private static boolean downloading;
    /**
     * Set when the user is sent to the unknown-sources settings screen, so resume can reopen the
     * installer once permission is granted; install clears it.
     */
    private static boolean pendingInstall;

    /**
     * UI callbacks posted from workers test this first, because the activity may have closed while
     * the network work ran.
     */
    private static boolean alive(Activity activity) {
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Dismissing a dialog whose window is gone throws IllegalArgumentException, so both the
     * success and the failure path can try to close the progress dialog without crashing.
     */
    private static void dismissSafely(ProgressDialog dialog) {
        try {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (IllegalArgumentException ignored) {
            // La actividad ya se desvinculó de su token de ventana.
        }
    }

    /**
     * Final location of a verified package: download renames into it, and resume checks that it
     * exists before retrying install.
     */
    public static File apk(Context context) {
        return new File(context.getCacheDir(), "galactuz-update.apk");
    }

    /**
     * Lowercase hex of a digest, two characters per byte; value & 0xff maps each byte to 0 through
     * 255, so it prints as 00 through ff.
     */
    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte value : bytes) {
            text.append(String.format("%02x", value & 0xff));
        }
        return text.toString();
    }

    /**
     * Opens a connection only for URLs under ROOT that use https with no user info and no explicit
     * port, so a manifest entry cannot point elsewhere. Redirects are not followed, so any 3xx
     * response fails the HTTP_OK test. A connection is returned only after a 200, and the caller
     * must disconnect it.
     */
    private static HttpURLConnection connection(String url) throws Exception {
        URL location = new URL(url);
        if (!url.startsWith(ROOT) || !"https".equals(location.getProtocol())
                || location.getUserInfo() != null || location.getPort() != -1) {
            throw new IOException("Origen de actualización no válido");
        }
        HttpURLConnection connection = (HttpURLConnection) location.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Cache-Control", "no-cache");
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("Actualización no disponible");
        }
        return connection;
    }

    /**
     * Returns at once if a check or download is running. The worker reads release.json, requires
     * its package field to equal this app's package, and offers an update only when its
     * versionCode is strictly greater than the installed one. notifyIfCurrent only controls the
     * toast shown when nothing newer exists. Any exception, including a missing JSON key, ends in
     * the retry message.
     */
    public static void check(Activity activity, TextView status,
                             boolean notifyIfCurrent) {
        if (checking || downloading) {
            return;
        }
        checking = true;
        status.setText("Buscando actualizaciones…");
        new Thread(() -> {
            try {
                HttpURLConnection connection = connection(ROOT + "release.json");
                String body;
                try (InputStream input = connection.getInputStream();
                     ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Caps the manifest at 1 << 18 = 262144 bytes; the test runs before each
                        // write, so a body of exactly that size passes and one byte more aborts.
                        if (bytes.size() + read > (1 << 18)) {
                            throw new IOException("Catálogo demasiado grande");
                        }
                        bytes.write(buffer, 0, read);
                    }
                    body = bytes.toString("UTF-8");
                } finally {
                    connection.disconnect();
                }
                JSONObject manifest = new JSONObject(body);
                long current = activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), 0)
                        .getLongVersionCode();
                if (!activity.getPackageName().equals(manifest.getString("package"))) {
                    throw new IOException("Paquete incompatible");
                }
                boolean available = manifest.getLong("versionCode") > current;
                activity.runOnUiThread(() -> {
                    if (!alive(activity)) {
                        return;
                    }
                    status.setText(available
                            ? "Nueva versión disponible"
                            : "Aplicación actualizada");
                    if (available) {
                        download(activity, manifest, status);
                    } else if (notifyIfCurrent) {
                        Toast.makeText(activity,
                                "Ya tienes la versión publicada más reciente",
                                Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception failure) {
                activity.runOnUiThread(() -> {
                    if (alive(activity)) {
                        status.setText("No se pudo comprobar la actualización. Toca para reintentar.");
                    }
                });
            } finally {
                // Cleared in finally so that a failed check does not block later ones.
                checking = false;
            }
        }, "Galactuz-update-check").start();
    }

    /**
     * Must be called on the UI thread, since it builds and shows a dialog. The cancel button only
     * sets a flag; the worker notices it on its next read, throws, and takes the normal failure
     * path, which deletes the part file.
     */
    private static void download(Activity activity, JSONObject manifest,
                                 TextView status) {
        if (downloading) {
            return;
        }
        downloading = true;
        AtomicBoolean cancelled = new AtomicBoolean();
        ProgressDialog progress = new ProgressDialog(activity);
        progress.setTitle("Actualizando Mu GalactuZ");
        progress.setMessage("Descargando archivos verificados…");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setMax(100);
        progress.setCancelable(false);
        progress.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancelar",
                (dialog, which) -> cancelled.set(true));
        progress.show();

        new Thread(() -> {
            File part = new File(activity.getCacheDir(), "galactuz-update.part");
            try {
                // Total size must be from 1 byte to 4 GiB (4294967296 bytes), and free cache space
                // must cover it plus a 64 MiB margin; for example, a 100 MiB package needs at
                // least 164 MiB free.
                long totalSize = manifest.getLong("size");
                if (totalSize <= 0 || totalSize > 1024L * 1024L * 1024L * 4L) {
                    throw new IOException("Tamaño no válido");
                }
                if (activity.getCacheDir().getUsableSpace() < totalSize + (64L << 20)) {
                    throw new IOException("No hay espacio suficiente para descargar la actualización");
                }
                JSONArray chunks = manifest.getJSONArray("parts");
                // Allows 1 to 256 parts; each part is also capped at 64 MiB, so parts alone could
                // reach 16 GiB, and the running total check keeps them within the declared size.
                if (chunks.length() < 1 || chunks.length() > 256) {
                    throw new IOException("Lista de archivos no válida");
                }
                // complete hashes every byte across all parts for the top-level digest, while
                // piece is created anew per part for that part's own digest.
                MessageDigest complete = MessageDigest.getInstance("SHA-256");
                long done = 0;
                int shown = -1;
                try (FileOutputStream out = new FileOutputStream(part)) {
                    for (int i = 0; i < chunks.length(); i++) {
                        JSONObject descriptor = chunks.getJSONObject(i);
                        long size = descriptor.getLong("size");
                        // A part must be 1 byte to 64 MiB and must not push the running total past
                        // the declared size, checked before any of its bytes arrive.
                        if (size <= 0 || size > (64L << 20) || done + size > totalSize) {
                            throw new IOException("Parte no válida");
                        }
                        MessageDigest piece = MessageDigest.getInstance("SHA-256");
                        long received = 0;
                        HttpURLConnection connection =
                                connection(descriptor.getString("url"));
                        try (InputStream input = connection.getInputStream()) {
                            byte[] buffer = new byte[128 * 1024];
                            int read;
                            while ((read = input.read(buffer)) != -1) {
                                if (cancelled.get()) {
                                    throw new IOException("Descarga cancelada");
                                }
                                received += read;
                                done += read;
                                // Re-checked on every read so a server sending more than declared
                                // aborts before the excess is written.
                                if (received > size || done > totalSize) {
                                    throw new IOException("Tamaño inesperado");
                                }
                                out.write(buffer, 0, read);
                                piece.update(buffer, 0, read);
                                complete.update(buffer, 0, read);
                                // Progress is posted only when the integer percent changes, so
                                // there are at most 101 posts; with done 50 and total 200 the
                                // value is 25.
                                int percent = (int) (done * 100 / totalSize);
                                if (percent != shown) {
                                    shown = percent;
                                    activity.runOnUiThread(() -> {
                                        if (alive(activity)
                                                && progress.isShowing()) {
                                            progress.setProgress(percent);
                                        }
                                    });
                                }
                            }
                        } finally {
                            connection.disconnect();
                        }
                        // A part that ended early fails here because received is below size, and
                        // the part's SHA-256 is compared case-insensitively with its manifest
                        // entry.
                        if (received != size || !hex(piece.digest())
                                .equalsIgnoreCase(descriptor.getString("sha256"))) {
                            throw new IOException(
                                    "La descarga no pasó la verificación; inténtalo de nuevo");
                        }
                    }
                    // Forces the written bytes to storage before the package parser reads the
                    // file.
                    out.getFD().sync();
                }
                // The whole file must match the declared size and the top-level sha256; a manifest
                // whose part sizes add up to less than size fails here.
                if (done != totalSize
                        || !hex(complete.digest()).equalsIgnoreCase(manifest.getString("sha256"))) {
                    throw new IOException("El paquete no pasó la verificación");
                }
                PackageManager packages = activity.getPackageManager();
                PackageInfo archive = packages.getPackageArchiveInfo(part.getPath(),
                        PackageManager.GET_SIGNING_CERTIFICATES);
                PackageInfo installed = packages.getPackageInfo(activity.getPackageName(),
                        PackageManager.GET_SIGNING_CERTIFICATES);
                // Beyond the hashes, the archive itself must declare this package and exactly the
                // manifest versionCode. That version must be above the installed one. Its signer
                // array must equal the installed app's, compared element by element in order.
                if (archive == null
                        || !activity.getPackageName().equals(archive.packageName)
                        || archive.getLongVersionCode() != manifest.getLong("versionCode")
                        || archive.getLongVersionCode() <= installed.getLongVersionCode()
                        || archive.signingInfo == null
                        || !Arrays.equals(archive.signingInfo.getApkContentsSigners(),
                        installed.signingInfo.getApkContentsSigners())) {
                    throw new IOException("La firma o versión del paquete no corresponde a Mu GalactuZ");
                }
                // Any earlier package is deleted first so renameTo has a free target within the
                // same cache directory.
                File destination = apk(activity);
                if (destination.exists() && !destination.delete()) {
                    throw new IOException("No se pudo reemplazar la descarga anterior");
                }
                if (!part.renameTo(destination)) {
                    throw new IOException("No se pudo preparar la instalación");
                }
                // Dismissal and the status text run even if the activity is gone; only the
                // installer launch is skipped then.
                activity.runOnUiThread(() -> {
                    dismissSafely(progress);
                    status.setText("Actualización lista para instalar");
                    if (alive(activity)) {
                        install(activity);
                    }
                });
            } catch (Exception failure) {
                // Deletes the partial or unverified file on any failure, including cancellation,
                // and shows the exception's own message.
                part.delete();
                activity.runOnUiThread(() -> {
                    dismissSafely(progress);
                    if (alive(activity)) {
                        new AlertDialog.Builder(activity)
                                .setTitle("Actualización pendiente")
                                .setMessage(failure.getMessage())
                                .setPositiveButton("Aceptar", null)
                                .show();
                    }
                });
            } finally {
                // Cleared last, after the result callback has been posted.
                downloading = false;
            }
        }, "Galactuz-update-download").start();
    }

    /**
     * Without install permission, it explains why and, on approval, sets pendingInstall before
     * opening this app's entry in the unknown-sources settings. With permission, it sends
     * ACTION_INSTALL_PACKAGE for a content URI under this package's .updates authority, granting
     * read access rather than passing a file path.
     */
    private static void install(Activity activity) {
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity)
                    .setTitle("Confirmación de Android")
                    .setMessage("Para instalar la actualización, Android necesita que autorices esta aplicación como origen. Después vuelve al juego.")
                    .setNegativeButton("Más tarde", null)
                    .setPositiveButton("Abrir ajustes", (dialog, which) -> {
                        pendingInstall = true;
                        activity.startActivity(new Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + activity.getPackageName())));
                    })
                    .show();
            return;
        }
        pendingInstall = false;
        Intent installer = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        installer.setData(Uri.parse("content://" + activity.getPackageName()
                + ".updates/release.apk"));
        installer.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(installer);
    }

    /**
     * Reopens the installer only if the user went to settings from install, the downloaded package
     * still exists, and the permission is now granted.
     */
    public static void resume(Activity activity) {
        if (pendingInstall && apk(activity).isFile()
                && activity.getPackageManager().canRequestPackageInstalls()) {
            install(activity);
        }
    }
}
