/*
 * Shows a floating "ACCIONES" button over an activity while the game reports being on a map, and
 * opens a quick-actions dialog whose choices are sent by reflection to a static native event
 * method of a renderer class. ensureOverlay posts a Runnable to the decor view that repeats every
 * 250 ms. Each tick clears inMap, sends a "galactuz.scene" event, then reads inMap to show or hide
 * the popup; the flag stays true only if setInMap(true) runs between the reset and the read. The
 * same tick consumes any pending shop notice code and shows it as a toast. The popup, the poll
 * Runnable and the dialog are kept per activity in weak maps, and removeOverlay stops the poll and
 * dismisses the popup and dialog.
 */
package com.obvovio.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.WeakHashMap;

/**
 * Overlay de acciones dentro del propio juego.
 */
public final class QuickActions {
    /**
     * Weak keys let an entry disappear once its activity is no longer referenced elsewhere.
     */
    private static final WeakHashMap<Activity, PopupWindow> overlays = new WeakHashMap<>();
    private static final WeakHashMap<Activity, Runnable> watchers = new WeakHashMap<>();
    private static final WeakHashMap<Activity, Dialog> dialogs = new WeakHashMap<>();
    /**
     * Both flags are volatile, so writes from any thread are seen by the UI-thread poll.
     */
    private static volatile boolean inMap;
    private static volatile int shopNotice;

    /**
     * The code is read and reset to 0 on the next tick; a second code set before that tick
     * replaces the first.
     */
    public static void setShopNotice(int code) {
        shopNotice = code;
    }

    public static void setInMap(boolean value) {
        inMap = value;
    }

    /**
     * Entries are removed before dismissal, so a later showOverlay does not find a stale popup.
     */
    private static void hide(Activity activity) {
        PopupWindow window = overlays.remove(activity);
        if (window != null) {
            window.dismiss();
        }
        Dialog dialog = dialogs.remove(activity);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * root is not used; this is the same as ensureOverlay.
     */
    public static void install(Activity activity, FrameLayout root) {
        ensureOverlay(activity);
    }

    public static void removeOverlay(Activity activity) {
        Runnable runnable = watchers.remove(activity);
        if (runnable != null) {
            activity.getWindow().getDecorView().removeCallbacks(runnable);
        }
        hide(activity);
    }

    public static void ensureOverlay(final Activity activity) {
        // One poll per activity; repeated calls do nothing until removeOverlay clears the entry.
        if (watchers.containsKey(activity)) return;
        final Runnable refresh = new Runnable() {
            @Override public void run() {
                if (activity.isFinishing() || activity.isDestroyed()) {
                    removeOverlay(activity);
                    return;
                }
                // Reset on every tick, so a failed reflective call below leaves the flag false and
                // hides the popup.
                inMap = false;
                try {
                    Class<?> renderer = Class.forName("com.telvitro.MobileWebRenderer");
                    Method event = renderer.getDeclaredMethod(
                            "nativeOnJSEvent", String.class, String.class);
                    event.setAccessible(true);
                    event.invoke(null, "galactuz.scene", "");
                } catch (Exception ignored) {
                }
                if (inMap) {
                    showOverlay(activity);
                } else {
                    hide(activity);
                }
                int notice = shopNotice;
                shopNotice = 0;
                if (notice != 0) {
                    // 10 selects the safe-zone message, 11 purchase done, 12 purchase rejected,
                    // and 13 item withdrawn; any other nonzero code gets the failed-withdrawal
                    // message.
                    String text = notice == 10
                            ? "XShop: entra en una zona segura para comprar."
                            : notice == 11
                            ? "Compra realizada. Abre Compras para retirar los objetos."
                            : notice == 12
                            ? "El servidor rechazó la compra. Revisa tu saldo WCoinC y el espacio de Compras."
                            : notice == 13
                            ? "Objeto retirado al inventario."
                            : "No se pudo retirar el objeto. Revisa el espacio del inventario.";
                    Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
                }
                // Reschedules only while this Runnable is still the registered one, so a poll
                // replaced or removed by removeOverlay stops after its current run.
                if (watchers.get(activity) == this) {
                    activity.getWindow().getDecorView().postDelayed(this, 250);
                }
            }
        };
        watchers.put(activity, refresh);
        activity.getWindow().getDecorView().post(refresh);
    }

    /**
     * Returns early while a popup is already showing, so the 250 ms poll never stacks popups. The
     * decor must be attached because showAtLocation needs its window.
     */
    private static void showOverlay(final Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        PopupWindow existing = overlays.get(activity);
        if (existing != null && existing.isShowing()) return;
        View decor = activity.getWindow().getDecorView();
        if (!decor.isAttachedToWindow()) return;
        Button button = new Button(activity);
        button.setText("ACCIONES");
        button.setTextColor(Color.WHITE);
        button.setTextSize(12.6f);
        GradientDrawable backgroundDrawable = new GradientDrawable();
        backgroundDrawable.setColor(0xE51A2635);
        backgroundDrawable.setCornerRadius(dp(activity, 10));
        backgroundDrawable.setStroke(dp(activity, 1), 0xFFC9A850);
        button.setBackground(backgroundDrawable);
        // 108 dp wide and 90% of 42 dp tall, not focusable. At density 3 the height is round(126 ×
        // 0.9) = 113 px.
        PopupWindow window = new PopupWindow(button,
                dp(activity, 108), Math.round(dp(activity, 42) * 0.9f), false);
        // El boton flotante solo atrapa sus propios toques; fuera de el, el
        // mouse y el teclado continuan entrando normalmente al juego.
        window.setTouchable(true);
        window.setOutsideTouchable(false);
        window.setClippingEnabled(true);
        window.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setElevation(dp(activity, 32));
        window.showAtLocation(decor, Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                0, dp(activity, 8));
        overlays.put(activity, window);
        button.setOnClickListener(v -> show(activity));
    }

    /**
     * inMap is checked again because the map may have been left since the button was shown.
     * Registering the dialog lets hide close it, and the dismiss listener drops the entry.
     */
    private static void show(final Activity activity) {
        if (!inMap) return;
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogs.put(activity, dialog);
        dialog.setOnDismissListener(d -> dialogs.remove(activity));
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(activity, 16), dp(activity, 10),
                dp(activity, 16), dp(activity, 10));
        panel.setBackgroundColor(0xF01A202B);
        TextView title = new TextView(activity);
        title.setText("ACCIONES RÁPIDAS");
        title.setTextColor(0xFFFFD57B);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(19);
        panel.addView(title);
        String[] labels = {"Reset", "Reset automático", "Reset automático · 65k en todo", "Atacar y dejar desconectado"};
        for (int i = 0; i < labels.length; ++i) {
            // Codes follow label order, so "Reset" sends 1 and the last option sends 4.
            final int code = i + 1;
            Button option = new Button(activity);
            option.setText(labels[i]);
            option.setTextSize(18);
            panel.addView(option, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 54)));
            option.setOnClickListener(v -> {
                try {
                    Class<?> renderer = Class.forName("com.telvitro.MobileWebRenderer");
                    Method event = renderer.getDeclaredMethod(
                            "nativeOnJSEvent", String.class, String.class);
                    event.setAccessible(true);
                    event.invoke(null, "galactuz.quick", Integer.toString(code));
                    // The dialog closes only after a successful call; on failure it stays open and
                    // a toast appears.
                    dialog.dismiss();
                } catch (Exception e) {
                    Toast.makeText(activity,
                            "No se pudo enviar la acción. Vuelve a entrar al juego.",
                            Toast.LENGTH_LONG).show();
                }
            });
        }
        Button close = new Button(activity);
        close.setText("Cerrar");
        close.setOnClickListener(v -> dialog.dismiss());
        panel.addView(close);
        ScrollView scroller = new ScrollView(activity);
        scroller.addView(panel);
        dialog.setContentView(scroller);
        dialog.show();
        Rect screen = activity.getWindowManager()
                .getCurrentWindowMetrics().getBounds();
        // The size is applied after show: half the window width, and a height of at most 370 dp
        // that always leaves 24 dp free. At 2400×1080 px and density 3, that is 1200 × min(1110,
        // 1008) = 1200 × 1008 px.
        dialog.getWindow().setLayout(Math.round(screen.width() * 0.5f),
                Math.min(dp(activity, 370), screen.height() - dp(activity, 24)));
        dialog.getWindow().setGravity(Gravity.CENTER);
    }
}
