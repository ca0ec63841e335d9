/*
 * Builds a launcher screen entirely in code: a backdrop image, an intro column, and a form with a
 * status panel, a play button, a network-check button and a diagnostics button. On creation it
 * probes the server over TCP on a single background thread and posts the result back to the UI
 * thread, and it also starts an update check. A play tap first verifies 64-bit ARM and OpenGL ES
 * 3.0, then stores the launch time in the "mobile" preferences and starts the game activity by
 * class name. Each onResume re-enables the button and uses that stored time to report a crash, ANR
 * or low-memory exit of the ":game" process, at most once per exit.
 */
package com.obvovio.mobile;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PortalActivity extends Activity {
    /**
     * The host is read from a JVM system property, with a fallback default; the same value is
     * shown in the form and used by the socket probe.
     */
    private static final String HOST = System.getProperty("galactuz.host", "203.0.113.17");
    private static final int PORT = 62401;

    /**
     * A single thread runs probes one after another; onDestroy shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final int cyan = Color.rgb(74, 222, 255);
    private TextView status;
    private Button play;
    private Button check;
    /**
     * checking is true from the start of a probe until its result reaches the UI. launching is
     * true from a play tap until the next onResume or a failed start.
     */
    private boolean checking;
    private boolean launching;

    /**
     * Rounds density-independent units to pixels; for example, 24 dp at density 2.75 gives 66 px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, int sp, int color) {
        TextView out = new TextView(this);
        out.setText(value);
        out.setTextSize(sp);
        out.setTextColor(color);
        out.setFontFeatureSettings("kern");
        return out;
    }

    /**
     * The corner radius is given in dp and the outline is always 1 dp wide.
     */
    private GradientDrawable panel(int fill, int stroke, int radius) {
        GradientDrawable out = new GradientDrawable();
        out.setColor(fill);
        out.setCornerRadius(dp(radius));
        out.setStroke(dp(1), stroke);
        return out;
    }

    /**
     * Primary buttons get a cyan fill and dark text; the others get a translucent dark fill, a
     * blue outline and white text. The white ripple is layered over that shape.
     */
    private Button button(String value, boolean primary) {
        Button out = new Button(this);
        out.setText(value);
        out.setAllCaps(false);
        out.setTextSize(16);
        out.setTextColor(primary ? Color.rgb(3, 17, 37) : Color.WHITE);
        out.setMinHeight(dp(52));
        out.setPadding(dp(12), dp(5), dp(12), dp(5));
        GradientDrawable shape = panel(
                primary ? cyan : 0xDD07182C, primary ? cyan : 0xFF326681, 12);
        out.setBackground(
                new RippleDrawable(ColorStateList.valueOf(0x55FFFFFF), shape, null));
        return out;
    }

    /**
     * Decodes in two passes: the first reads only the bounds, the second decodes with the chosen
     * sample size. The asset is reopened because the first decode has consumed its stream.
     */
    private Bitmap image(String name, int minimumWidth) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream stream = getAssets().open("galactuz-mobile/" + name)) {
            BitmapFactory.decodeStream(stream, null, bounds);
        }
        int sample = 1;
        // Picks the largest power of two that keeps the decoded width at or above minimumWidth.
        // For a 4000 px asset and minimumWidth 1080: 4000/2 = 2000 passes and 4000/4 = 1000 fails,
        // so sample is 2 and the bitmap is 2000 px wide.
        while (bounds.outWidth / (sample * 2) >= minimumWidth) {
            sample *= 2;
        }
        bounds.inJustDecodeBounds = false;
        bounds.inSampleSize = sample;
        try (InputStream stream = getAssets().open("galactuz-mobile/" + name)) {
            return BitmapFactory.decodeStream(stream, null, bounds);
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF020B1B);
        setContentView(root);

        ImageView backdrop = new ImageView(this);
        backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // If the asset cannot be opened, the backdrop stays empty and the dark root colour shows
        // through.
        try {
            backdrop.setImageBitmap(image(
                    "background.png", getResources().getDisplayMetrics().widthPixels));
        } catch (IOException ignored) {
        }
        root.addView(backdrop, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        View backdropShade = new View(this);
        // The alpha rises from left to right, so the backdrop is darkened most behind the form,
        // which sits on the right.
        backdropShade.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] { 0x88010A19, 0xCC020A18 }));
        root.addView(backdropShade, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        LinearLayout content = new LinearLayout(this);
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setPadding(dp(24), dp(16), dp(24), dp(16));
        root.addView(content, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        LinearLayout intro = new LinearLayout(this);
        intro.setOrientation(LinearLayout.VERTICAL);
        intro.setGravity(Gravity.CENTER);
        // A width of 0 with weight 1.12 against the form's 1 gives the intro about 53% of the
        // width that remains after the form's left margin.
        content.addView(intro, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1.12f));
        TextView label = text("Mu GalactuZ  \u00b7  S6 UP19.1", 12, cyan);
        label.setGravity(Gravity.CENTER);
        label.setLetterSpacing(0.12f);
        intro.addView(label, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(34)));
        ImageView logo = new ImageView(this);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setContentDescription("Logo de MU Galactuz");
        try {
            logo.setImageBitmap(image(
                    "logos.png", getResources().getDisplayMetrics().widthPixels));
        } catch (IOException ignored) {
        }
        // Height 0 with weight 1 lets the logo fill whatever height the fixed-height label, hero
        // and subtitle leave over.
        intro.addView(logo, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        TextView hero = text("Tu leyenda comienza aqu\u00ed", 22, Color.WHITE);
        hero.setGravity(Gravity.CENTER);
        hero.setTypeface(null, Typeface.BOLD);
        intro.addView(hero, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(38)));
        TextView universe = text("Un universo sin l\u00edmites", 13, 0xFFB7CDE5);
        universe.setGravity(Gravity.CENTER);
        intro.addView(universe, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(27)));
        ScrollView scroll = new ScrollView(this);
        // fillViewport stretches the form to the full height, so its vertical centring works when
        // the content is short.
        scroll.setFillViewport(true);
        LinearLayout.LayoutParams formSlot = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        formSlot.leftMargin = dp(22);
        content.addView(scroll, formSlot);

        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setGravity(Gravity.CENTER_VERTICAL);
        form.setPadding(dp(20), dp(18), dp(20), dp(18));
        form.setBackground(panel(0xDF071426, 0xFF31546E, 18));
        scroll.addView(form, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        form.addView(text("Bienvenido a Mu GalactuZ", 24, Color.WHITE));
        TextView subtitle = text("Contin\u00faa tu aventura desde el m\u00f3vil.",
                14, 0xFFB9CBE0);
        subtitle.setPadding(0, dp(6), 0, dp(12));
        form.addView(subtitle);
        // status and check must both be assigned before the first checkConnection call below,
        // because that method touches both.
        status = text("Comprobando conexi\u00f3n\u2026", 14, cyan);
        status.setPadding(dp(12), dp(10), dp(12), dp(10));
        status.setMinHeight(dp(58));
        status.setBackground(panel(0xFF0A2337, 0xFF244B64, 10));
        // The polite live region lets screen readers announce each probe result.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        form.addView(status);
        TextView server = text("Internet \u00b7 " + HOST, 12, 0xFF9BB5CC);
        server.setPadding(0, dp(8), 0, dp(12));
        form.addView(server);
        play = button("Entrar al juego  ›", true);
        form.addView(play, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(56)));
        play.setOnClickListener(v -> openGame());
        LinearLayout assistance = new LinearLayout(this);
        LinearLayout.LayoutParams assistanceLayout =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(60));
        assistanceLayout.topMargin = dp(8);
        form.addView(assistance, assistanceLayout);
        check = button("Comprobar red", false);
        Button diagnostics = button("Diagn\u00f3stico", false);
        LinearLayout.LayoutParams checkLayout =
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        checkLayout.rightMargin = dp(6);
        assistance.addView(check, checkLayout);
        assistance.addView(diagnostics,
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        check.setOnClickListener(v -> checkConnection());
        diagnostics.setOnClickListener(v -> Diagnostics.choose(this));
        TextView notice = text("Modo de compatibilidad: m\u00fasica de fondo desactivada.", 12, 0xFF9BB5CC);
        notice.setPadding(0, dp(12), 0, 0);
        form.addView(notice);
        // The first probe starts as soon as the form exists, so the status panel shows a real
        // result without a tap.
        checkConnection();
        TextView updateStatus = text("Buscando actualizaciones\u2026", 12, 0xFF9BB5CC);
        updateStatus.setPadding(0, dp(8), 0, dp(8));
        form.addView(updateStatus);
        // A tap repeats the update check with true, while the automatic check made on creation
        // passes false.
        updateStatus.setOnClickListener(v -> AndroidUpdates.check(this, updateStatus, true));
        AndroidUpdates.check(this, updateStatus, false);
    }

    /**
     * The checking flag drops repeated taps while a probe is pending, and the button stays
     * disabled until the result is posted.
     */
    private void checkConnection() {
        if (checking) {
            return;
        }
        checking = true;
        check.setEnabled(false);
        status.setText("Comprobando conexi\u00f3n\u2026");
        status.setTextColor(cyan);
        worker.execute(() -> {
            boolean online = false;
            try (Socket socket = new Socket()) {
                // Resolving the host and connecting both happen on the worker thread, with a 2500
                // ms connect timeout. Any IOException, such as a timeout, a refused connection or
                // an unknown host, counts as unreachable.
                socket.connect(new InetSocketAddress(HOST, PORT), 2500);
                online = true;
            } catch (IOException ignored) {
                online = false;
            }
            // The result is copied into an effectively final local so the UI lambda can capture
            // it.
            boolean reachable = online;
            runOnUiThread(() -> {
                // Once the activity is finishing or destroyed, the result is dropped and checking
                // is left true.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                checking = false;
                check.setEnabled(true);
                status.setText(reachable
                        ? "\u25CF Servidor accesible\nConexi\u00f3n TCP disponible; inicia sesi\u00f3n para jugar"
                        : "\u25CF No se pudo contactar al servidor\nRevisa el Wi-Fi y que la PC est\u00e9 encendida");
                status.setTextColor(reachable ? 0xFF65EFB0 : 0xFFFFCF77);
            });
        });
    }

    /**
     * The compatibility check runs before the launching guard, so every tap on an unsupported
     * device shows the dialog again.
     */
    private void openGame() {
        ActivityManager manager =
                (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        boolean native64 = Arrays.asList(Build.SUPPORTED_ABIS)
                .contains("arm64-v8a");
        // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x30000 means ES 3.0. A
        // null ActivityManager counts as incompatible.
        boolean gles3 = manager != null
                && manager.getDeviceConfigurationInfo().reqGlEsVersion >= 0x30000;
        if (!native64 || !gles3) {
            new AlertDialog.Builder(this)
                    .setTitle("Dispositivo no compatible")
                    .setMessage("Esta edición requiere Android ARM de 64 bits y OpenGL ES 3.0.")
                    .setPositiveButton("Aceptar", null)
                    .show();
            return;
        }
        if (launching) {
            return;
        }
        launching = true;
        play.setEnabled(false);
        play.setText("Abriendo el juego…");
        // The launch time is stored before the start attempt; reportExit ignores any exit recorded
        // before this value.
        getSharedPreferences("mobile", MODE_PRIVATE)
                .edit().putLong("last_launch", System.currentTimeMillis()).apply();
        Intent game = new Intent();
        // An explicit intent by class name. If no such activity is declared, startActivity throws
        // ActivityNotFoundException, a RuntimeException caught below that restores the button.
        game.setClassName(this, "com.telvitro.client.MuNativeActivity");
        try {
            startActivity(game);
        } catch (RuntimeException e) {
            launching = false;
            play.setEnabled(true);
            play.setText("Entrar al juego  ›");
            new AlertDialog.Builder(this)
                    .setTitle("No se pudo abrir el juego")
                    .setMessage("Cierra la aplicación y vuelve a intentarlo.")
                    .setPositiveButton("Aceptar", null)
                    .show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the game lands here, so the launch state is cleared and the play button
        // is usable again.
        if (play != null) {
            launching = false;
            play.setEnabled(true);
            play.setText("Entrar al juego  ›");
        }
        reportExit();
        AndroidUpdates.resume(this);
    }

    /**
     * Nothing is reported until a launch has been recorded, because last_launch defaults to 0.
     */
    private void reportExit() {
        SharedPreferences prefs = getSharedPreferences("mobile", MODE_PRIVATE);
        long launched = prefs.getLong("last_launch", 0);
        if (launched == 0) {
            return;
        }
        try {
            ActivityManager manager =
                    (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            // Asks for at most 8 recorded exits of this package across all pids.
            java.util.List<ApplicationExitInfo> history = manager
                    .getHistoricalProcessExitReasons(getPackageName(), 0, 8);
            // Only exits of a process whose name ends in ":game" and that happened at or after the
            // last launch are considered.
            for (ApplicationExitInfo exit : history) {
                if (!exit.getProcessName().endsWith(":game")
                        || exit.getTimestamp() < launched) {
                    continue;
                }
                int reason = exit.getReason();
                // Only native crashes, Java crashes, ANRs and low-memory kills qualify; other exit
                // reasons are skipped.
                if (reason != ApplicationExitInfo.REASON_CRASH_NATIVE
                        && reason != ApplicationExitInfo.REASON_CRASH
                        && reason != ApplicationExitInfo.REASON_ANR
                        && reason != ApplicationExitInfo.REASON_LOW_MEMORY) {
                    continue;
                }
                // The first qualifying exit ends the scan. If its timestamp is not newer than
                // reported_exit, it was already shown: with reported_exit 1500 and an exit at
                // 1500, no dialog appears.
                if (exit.getTimestamp() <= prefs.getLong("reported_exit", 0)) {
                    return;
                }
                // The timestamp is saved before the dialog is shown, so the same exit is not
                // reported again on the next resume.
                prefs.edit().putLong("reported_exit", exit.getTimestamp()).apply();
                // ANR and low memory get their own messages; both crash reasons share the
                // engine-closed message.
                String cause = reason == ApplicationExitInfo.REASON_ANR
                        ? "El juego dejó de responder."
                        : reason == ApplicationExitInfo.REASON_LOW_MEMORY
                        ? "Android cerró el juego por falta de memoria."
                        : "El motor del juego se cerró inesperadamente.";
                new AlertDialog.Builder(this)
                        .setTitle("El juego se interrumpió")
                        .setMessage(cause + "\nLa portada sigue disponible. "
                                + "Al informar el problema, indica en qué pantalla ocurrió.")
                        .setPositiveButton("Guardar diagnóstico",
                                (dialog, which) -> Diagnostics.choose(this))
                        .setNegativeButton("Cerrar", null)
                        .show();
                return;
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Static and taking the host activity as a parameter, so it needs no PortalActivity instance.
     */
    public static void showHelp(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Controles móviles")
                .setMessage("• Toca los campos de usuario y contraseña para escribir.\n"
                        + "• Usa el joystick para moverte. Toca un NPC para hablar o abrir su tienda.\n"
                        + "• Toca los objetos o pasa el puntero sobre ellos para consultar sus opciones.\n"
                        + "• Mouse físico: clic izquierdo para seleccionar; clic derecho para la acción del juego.\n"
                        + "• Teclado físico: usa los atajos de MU; escribe normalmente en el chat.\n"
                        + "• Mantén el teléfono en horizontal.\n\n"
                        + "Si no conecta, comprueba tu conexión a Internet y el estado del servidor. "
                        + "No compartas tu contraseña.")
                .setPositiveButton("Entendido", null)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result of Diagnostics.REQUEST that comes back with an Intent is handled. Its Uri
        // is passed to Diagnostics.save.
        if (requestCode == Diagnostics.REQUEST
                && resultCode == RESULT_OK && data != null) {
            Diagnostics.save(this, data.getData());
        }
    }

    @Override
    protected void onDestroy() {
        // Pending work is interrupted before teardown; a result that still arrives is skipped by
        // the finishing check.
        worker.shutdownNow();
        super.onDestroy();
    }
}
