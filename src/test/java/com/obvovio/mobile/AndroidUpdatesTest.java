/*
 * Exercises the in-app update check, download and install against a local update server stub that
 * serves files from a temporary folder. publish writes release.json there and starts the server on
 * its first call, and openPortal gives the installed package the signing info of release.apk and
 * then brings PortalActivity to the visible state. Each test then waits for the status line to
 * reach a text, or for a failure dialog, and taps the line to check again after republishing.
 * Tests call publish before openPortal so that the catalogue exists when the activity comes up.
 * The server, controller and line fields are set per test, and stopServer closes the server
 * afterwards.
 */
package com.obvovio.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class AndroidUpdatesTest {
    private static final String CURRENT = "Aplicaci\u00f3n actualizada";
    private static final String FAILED = "No se pudo comprobar la actualizaci\u00f3n. Toca para reintentar.";
    private static final String READY = "Actualizaci\u00f3n lista para instalar";
    /**
     * Content URI that the tests expect in the installer intent and expect the provider to serve.
     */
    private static final Uri RELEASE = Uri.parse("content://com.obvovio.mobile.updates/release.apk");

    /**
     * Holds release.json, the part files and signed.apk; JUnit recreates it for each test.
     */
    @Rule
    public TemporaryFolder served = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until the first publish; a test that closes it itself must also set it back to null so
     * that stopServer does not close it a second time.
     */
    private AutoCloseable server;
    private ActivityController<PortalActivity> controller;
    private TextView line;

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.close();
        }
    }

    /**
     * Reads a test resource under /updates/; if the resource is absent, the null stream makes
     * readAllBytes throw.
     */
    private static byte[] resource(String name) throws Exception {
        try (InputStream in = AndroidUpdatesTest.class.getResourceAsStream("/updates/" + name)) {
            return in.readAllBytes();
        }
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(data)) {
            // The mask turns each byte into 0..255 before formatting, so every byte prints as two
            // lowercase digits; for example, byte -1 prints as "ff".
            hex.append(String.format("%02x", value & 0xff));
        }
        return hex.toString();
    }

    /** Serves apk in two parts as a release of this package at versionCode 2. */
    private JSONObject release(byte[] apk) throws Exception {
        JSONArray parts = new JSONArray();
        // half is length / 2, and part 1 runs to the end, so an odd length puts the extra byte in
        // part 1; for example, 5 bytes split into 2 and 3.
        for (int i = 0, half = apk.length / 2; i < 2; i++) {
            byte[] part = Arrays.copyOfRange(apk, i * half, i == 0 ? half : apk.length);
            Files.write(new File(served.getRoot(), "part-" + i).toPath(), part);
            // Each part URL ends in the same name as the file just written, and each entry records
            // that part's own size and hash.
            parts.put(new JSONObject().put("url", "https://updates.example/android/part-" + i)
                    .put("size", part.length).put("sha256", sha256(part)));
        }
        // versionCode 2 is above the 1 that checkFindsTheInstalledVersionCurrent treats as
        // current, so the check sees this as a newer release.
        return new JSONObject().put("package", "com.obvovio.mobile").put("versionCode", 2)
                .put("size", apk.length).put("sha256", sha256(apk)).put("parts", parts);
    }

    /**
     * Each call overwrites release.json; a later publish only changes what the running server
     * returns.
     */
    private void publish(JSONObject manifest) throws Exception {
        Files.writeString(new File(served.getRoot(), "release.json").toPath(), manifest.toString());
        if (server == null) {
            server = UpdateServer.launch(served.getRoot());
        }
    }

    /** Signs the installed app with the release key, as a device has it, and opens the launcher. */
    private void openPortal() throws Exception {
        File signed = new File(served.getRoot(), "signed.apk");
        Files.write(signed.toPath(), resource("release.apk"));
        PackageManager packages = app.getPackageManager();
        // Copies release.apk's signing certificates into the shadow's package info, so the
        // installed app reports the same signer as release.apk.
        shadowOf(packages).getInternalMutablePackageInfo(app.getPackageName()).signingInfo =
                packages.getPackageArchiveInfo(signed.getPath(),
                        PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
        controller = Robolectric.buildActivity(PortalActivity.class).create();
        // The line is found right after create and before start and resume.
        line = Screen.find(controller.get(), "Buscando actualizaciones");
        controller.start().resume().visible();
    }

    private void await(String text) throws Exception {
        Screen.await(() -> line.getText().toString().equals(text));
    }

    private void awaitFailure(String message) throws Exception {
        // Waits for an alert whose message matches exactly, then resets the shadow so the next
        // wait sees only a new dialog, and checks that the partial download in the cache was
        // removed.
        Screen.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        ShadowAlertDialog.reset();
        assertFalse(new File(app.getCacheDir(), "galactuz-update.part").exists());
    }

    @Test
    public void checkFindsTheInstalledVersionCurrent() throws Exception {
        publish(new JSONObject().put("package", "com.obvovio.mobile").put("versionCode", 1));
        openPortal();
        await(CURRENT);
        line.performClick();
        line.setText("tapped");
        // Right after this call the line still reads "tapped", so the test expects check to change
        // the line only later, and this call with true also expects the "latest version" toast.
        AndroidUpdates.check(controller.get(), line, true);
        assertEquals("tapped", line.getText().toString());
        await(CURRENT);
        assertEquals("Ya tienes la versi\u00f3n publicada m\u00e1s reciente", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checkFailsForAnotherPackageAMissingCatalogueOrNoServer() throws Exception {
        // A catalogue for another package must fail; the test then deletes the catalogue and
        // finally stops the server, and each case must fail the same way.
        publish(new JSONObject().put("package", "com.other.app").put("versionCode", 9));
        openPortal();
        await(FAILED);
        new File(served.getRoot(), "release.json").delete();
        line.performClick();
        await(FAILED);
        server.close();
        server = null;
        line.performClick();
        await(FAILED);
    }

    @Test
    public void downloadsVerifiesAndHandsTheApkToTheInstaller() throws Exception {
        byte[] apk = resource("release.apk");
        publish(release(apk));
        // Granting install permission up front lets READY lead straight to the installer intent,
        // unlike installWaitsForThePermissionFromSettings.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        openPortal();
        await(READY);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Actualizando Mu GalactuZ", shadowOf(progress).getTitle().toString());
        // The progress dialog must reach 100 after both parts are downloaded.
        assertEquals(100, progress.getProgress());
        assertArrayEquals(apk, Files.readAllBytes(AndroidUpdates.apk(app).toPath()));
        Intent installer = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.getAction());
        assertEquals(RELEASE, installer.getData());
        // The flags must be exactly the read grant, so no other flag may be added to the installer
        // intent.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, installer.getFlags());
        try (InputStream in = app.getContentResolver().openInputStream(installer.getData())) {
            assertArrayEquals(apk, in.readAllBytes());
        }
    }

    @Test
    public void refusesABadPartAnotherKeyAndAPartOutsideTheRoot() throws Exception {
        JSONObject manifest = release(resource("release.apk"));
        // Replaces the second part's hash with the hash of a single zero byte, so the second part
        // no longer matches its manifest entry.
        manifest.getJSONArray("parts").getJSONObject(1).put("sha256", sha256(new byte[1]));
        publish(manifest);
        openPortal();
        awaitFailure("La descarga no pas\u00f3 la verificaci\u00f3n; int\u00e9ntalo de nuevo");

        // other.apk is served with correct sizes and hashes, so only its signature or version can
        // fail the check.
        publish(release(resource("other.apk")));
        line.performClick();
        awaitFailure("La firma o versi\u00f3n del paquete no corresponde a Mu GalactuZ");

        manifest = release(resource("release.apk"));
        // Changes only the host of part 0, and the final assertion requires that no apk file is
        // left behind.
        manifest.getJSONArray("parts").getJSONObject(0).put("url", "https://updates.example.org/android/part-0");
        publish(manifest);
        line.performClick();
        awaitFailure("Origen de actualizaci\u00f3n no v\u00e1lido");
        assertFalse(AndroidUpdates.apk(app).exists());
    }

    @Test
    public void installWaitsForThePermissionFromSettings() throws Exception {
        publish(release(resource("release.apk")));
        openPortal();
        await(READY);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Confirmaci\u00f3n de Android", shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An always-true condition is used only for the idling that Screen.await performs before
        // the started activity is read.
        Screen.await(() -> true);
        Intent settings = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:com.obvovio.mobile"), settings.getData());

        // Resuming without the permission must start nothing; once the permission is granted, the
        // next resume must start the installer for RELEASE.
        controller.pause().resume();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        assertEquals(RELEASE, shadowOf(controller.get()).getNextStartedActivity().getData());
    }

    @Test
    public void providerServesTheDownloadReadOnly() throws Exception {
        // Writes three bytes directly, so this test needs no server; the cursor's columns 0 and 1
        // must hold the display name and the byte size.
        Files.write(AndroidUpdates.apk(app).toPath(), new byte[] {1, 2, 3});
        ContentResolver resolver = app.getContentResolver();
        try (Cursor cursor = resolver.query(RELEASE, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("MU-GALACTUS.apk", cursor.getString(0));
            assertEquals(3, cursor.getLong(1));
        }
        assertEquals("application/vnd.android.package-archive", resolver.getType(RELEASE));
        Uri other = Uri.parse("content://com.obvovio.mobile.updates/other.apk");
        // Any path other than release.apk, and any write access, must throw SecurityException,
        // while insert, update and delete are unsupported.
        assertThrows(SecurityException.class, () -> resolver.openInputStream(other));
        assertThrows(SecurityException.class, () -> resolver.getType(other));
        assertThrows(SecurityException.class, () -> resolver.openOutputStream(RELEASE));
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(RELEASE, new ContentValues()));
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(RELEASE, new ContentValues(), null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(RELEASE, null, null));
    }
}
