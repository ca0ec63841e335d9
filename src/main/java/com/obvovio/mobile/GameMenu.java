/*
 * Adds a full-window layer holding a 48dp menu button to an activity's decor view, then passes
 * that layer to QuickActions.install. The button opens a three-item list. The first item calls
 * PortalActivity.showHelp, and the second only closes the list. The third, after a confirmation,
 * starts PortalActivity, finishes the activity and kills the process.
 */
package com.obvovio.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * Installs the in-game menu button over the activity's window once; a later
 * call only brings the existing controls to the front.
 */
public final class GameMenu {
    /**
     * Changes the view hierarchy, so it must run on the UI thread; the tag lookup searches the
     * whole decor tree.
     */
    public static void install(final Activity activity) {
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        View existing = root.findViewWithTag("galactuz.mobile.controls");
        if (existing != null) {
            existing.bringToFront();
            return;
        }

        // Sizes are dp multiplied by density and truncated to int. At density 2.75, the 48dp
        // button becomes 132 px and the 10dp margins become 27 px (27.5 truncated).
        final float d = activity.getResources().getDisplayMetrics().density;
        FrameLayout controls = new FrameLayout(activity);
        // The layer does not take clicks itself, so touches outside the button reach the views
        // beneath it.
        controls.setClickable(false);
        controls.setTag("galactuz.mobile.controls");
        // A 32dp elevation draws the layer above sibling views with lower elevation.
        controls.setElevation(32 * d);

        Button button = new Button(activity);
        button.setText("☰");
        button.setContentDescription("Menú móvil Galactuz");
        button.setTextSize(20);
        button.setTextColor(Color.WHITE);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xC9071426);
        bg.setCornerRadius(12 * d);
        // (int)d makes the border 1 px at density 1 and rounds down at fractional densities, for
        // example 2 px at 2.75.
        bg.setStroke((int)d, 0xFF4ADEFF);
        button.setBackground(new RippleDrawable(
            ColorStateList.valueOf(0x55FFFFFF), bg, null));
        FrameLayout.LayoutParams buttonLayout = new FrameLayout.LayoutParams(
            (int)(48 * d), (int)(48 * d), Gravity.TOP | Gravity.START);
        buttonLayout.leftMargin = buttonLayout.topMargin = (int)(10 * d);
        controls.addView(button, buttonLayout);
        root.addView(controls, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // QuickActions receives the layer only after it is attached to the decor view.
        QuickActions.install(activity, controls);

        button.setOnClickListener(v -> new AlertDialog.Builder(activity)
            .setTitle("MU GALACTUZ")
            .setItems(new String[]{"Controles móviles", "Volver al juego", "Cerrar juego"},
                (dialog, which) -> {
                    // Item 1 has no branch, so choosing it only closes the list.
                    if (which == 0) PortalActivity.showHelp(activity);
                    if (which == 2) new AlertDialog.Builder(activity)
                        .setTitle("Cerrar juego")
                        .setMessage("Se desconectará tu personaje y volverás a la portada.")
                        .setNegativeButton("Cancelar", null)
                        .setPositiveButton("Cerrar", (closeDialog, closeWhich) -> {
                            // CLEAR_TOP with SINGLE_TOP reuses an existing PortalActivity in the
                            // task and removes the activities above it. The process is then killed
                            // right after the start request and finish.
                            Intent intent = new Intent(activity, PortalActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            activity.startActivity(intent);
                            activity.finish();
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }).show();
                })
            .show());
    }
}
