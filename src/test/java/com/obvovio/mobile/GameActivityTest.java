/*
 * Drives MuNativeActivity as the portal's "Entrar al juego" button opens it, with
 * stubs.ShadowEngine logging each native call under its tag, which engine() reads back in order.
 * Before each test, openPortal sets an arm64 ABI and GLES 3.0 device configuration, and then
 * openGame takes the intent that the portal started and sets the game activity up. The tests cover
 * the hidden keyboard field and how the engine drives it, the game menu, the quick-action popup
 * and shop toasts, the web renderer's frame and touch handling and its bridge to the engine, and
 * the game lifecycle log. idle advances the main looper's clock so that delayed posts run.
 */
package com.obvovio.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.telvitro.MobileWebRenderer;
import com.telvitro.client.MuNativeActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.ShadowEngine;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    private ActivityController<PortalActivity> portal;
    private ActivityController<MuNativeActivity> game;
    private MuNativeActivity activity;

    @Before
    public void openPortal() {
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        portal = Robolectric.buildActivity(PortalActivity.class).create();
        ConfigurationInfo gles = new ConfigurationInfo();
        // reqGlEsVersion keeps the major version in the upper 16 bits, so 0x30000 means GLES 3.0.
        gles.reqGlEsVersion = 0x30000;
        shadowOf((ActivityManager) portal.get().getSystemService(Context.ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(gles);
    }

    /** Opens the game as the launcher's "Entrar al juego" does on an arm64, GLES 3.0 device. */
    private void openGame() {
        Screen.find(portal.get(), "Entrar al juego").performClick();
        // Reusing the intent the portal started gives the game the same extras and component that
        // a real tap would give it.
        Intent intent = shadowOf(portal.get()).getNextStartedActivity();
        game = Robolectric.buildActivity(MuNativeActivity.class, intent).setup();
        activity = game.get();
    }

    private static List<String> engine() {
        return ShadowLog.getLogsForTag(ShadowEngine.TAG).stream()
                .map(item -> item.msg).collect(Collectors.toList());
    }

    /**
     * Returns the first EditText that is a direct child of the decor view, or null if there is
     * none.
     */
    private EditText proxy() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof EditText) {
                return (EditText) decor.getChildAt(i);
            }
        }
        return null;
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by millis and runs every task that falls due.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    @Test
    public void createsTheKeyboardFieldAndTheMenuOnce() {
        openGame();
        EditText proxy = proxy();
        assertEquals(View.GONE, proxy.getVisibility());
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                ((FrameLayout.LayoutParams) proxy.getLayoutParams()).gravity);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        ViewGroup controls = decor.findViewWithTag("galactuz.mobile.controls");
        assertEquals("\u2630", ((android.widget.Button) controls.getChildAt(0)).getText().toString());
        int children = decor.getChildCount();
        // A second install must not add views, so the decor's child count stays the same.
        GameMenu.install(activity);
        assertEquals(children, decor.getChildCount());
    }

    @Test
    public void drivesTheKeyboardAsTheEngineDoes() {
        openGame();
        EditText proxy = proxy();
        // As the assertions show, the low bit chooses the password variant and the rest of the
        // value is the length limit: (8 << 1) | 1 gives a hidden password of up to 8 characters,
        // while 2000 << 1 gives a visible password capped at 512.
        activity.showKeyboard("abc", (8 << 1) | 1);
        idle(0);
        assertEquals(View.VISIBLE, proxy.getVisibility());
        assertEquals("abc", proxy.getText().toString());
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD,
                proxy.getInputType() & InputType.TYPE_MASK_VARIATION);
        assertEquals(8, ((InputFilter.LengthFilter) proxy.getFilters()[0]).getMax());
        // Text set by the engine must not be echoed back to it as input; only later edits are
        // forwarded.
        assertFalse(engine().contains("nativeOnTextInput abc"));

        proxy.setText("abcd");
        assertTrue(engine().contains("nativeOnTextInput abcd"));
        // The Done action must send the Enter event and hide the field.
        proxy.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(0);
        assertTrue(engine().contains("nativeOnEnterPressed"));
        assertEquals(View.GONE, proxy.getVisibility());

        activity.showKeyboard("", 2000 << 1);
        idle(0);
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                proxy.getInputType() & InputType.TYPE_MASK_VARIATION);
        assertEquals(512, ((InputFilter.LengthFilter) proxy.getFilters()[0]).getMax());
        activity.hideKeyboard();
        idle(0);
        assertEquals(View.GONE, proxy.getVisibility());

        // After a show and a pause, the hidden field must stay hidden through 300 ms, so nothing
        // scheduled before the pause may show it again.
        activity.showKeyboard("x", 0);
        idle(0);
        game.pause();
        proxy.setVisibility(View.GONE);
        idle(300);
        assertEquals(View.GONE, proxy.getVisibility());
    }

    @Test
    public void gameMenuShowsHelpAndClosesTheGame() {
        openGame();
        ViewGroup controls = activity.getWindow().getDecorView()
                .findViewWithTag("galactuz.mobile.controls");
        controls.getChildAt(0).performClick();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(new CharSequence[] {"Controles m\u00f3viles", "Volver al juego", "Cerrar juego"},
                menu.getItems());
        // Item 0 opens the help dialog, and item 2 asks for confirmation before it closes the
        // game.
        menu.clickOnItem(0);
        assertEquals("Controles m\u00f3viles",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        controls.getChildAt(0).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cerrar juego", shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(PortalActivity.class.getName(), back.getComponent().getClassName());
        // CLEAR_TOP together with SINGLE_TOP returns to the existing portal instead of stacking a
        // new one, and the game activity finishes.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void quickActionsSendTheirCodesWhileInAMap() {
        openGame();
        // After 300 ms the engine must have received the scene event with an empty payload, and
        // the actions popup must be showing.
        idle(300);
        assertTrue(engine().contains("nativeOnJSEvent galactuz.scene "));
        Application app = RuntimeEnvironment.getApplication();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals("ACCIONES", ((android.widget.Button) popup.getContentView()).getText().toString());
        String[] labels = {"Reset", "Reset autom\u00e1tico", "Reset autom\u00e1tico \u00b7 65k en todo",
                "Atacar y dejar desconectado"};
        // Label index code - 1 sends code 1 to 4 and closes the dialog.
        for (int code = 1; code <= 4; code++) {
            popup.getContentView().performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            Screen.find(dialog.getWindow().getDecorView(), labels[code - 1]).performClick();
            assertTrue(engine().contains("nativeOnJSEvent galactuz.quick " + code));
            assertFalse(dialog.isShowing());
        }

        // After pause and stop, the popup must be hidden and no further engine events may arrive
        // during the next second.
        game.pause().stop();
        assertFalse(popup.isShowing());
        int events = engine().size();
        idle(1000);
        assertEquals(events, engine().size());
        game.destroy();
    }

    @Test
    public void showsEachShopNoticeOnce() {
        openGame();
        String[][] notices = {
                {"10", "XShop: entra en una zona segura para comprar."},
                {"11", "Compra realizada. Abre Compras para retirar los objetos."},
                {"12", "El servidor rechaz\u00f3 la compra. Revisa tu saldo WCoinC y el espacio de Compras."},
                {"13", "Objeto retirado al inventario."},
                {"7", "No se pudo retirar el objeto. Revisa el espacio del inventario."}};
        for (String[] notice : notices) {
            QuickActions.setShopNotice(Integer.parseInt(notice[0]));
            // Each notice must appear as a toast within 260 ms; the extra second afterwards checks
            // that no notice is shown again.
            idle(260);
            assertEquals(notice[1], ShadowToast.getTextOfLatestToast());
        }
        int shown = ShadowToast.shownToastCount();
        idle(1000);
        assertEquals(shown, ShadowToast.shownToastCount());
    }

    @Test
    public void webRendererLoadsRunsCapturesAndReachesTheEngine() throws Exception {
        openGame();
        MobileWebRenderer renderer = new MobileWebRenderer(activity, 64, 32);
        idle(0);
        ViewGroup content = activity.findViewById(android.R.id.content);
        WebView web = (WebView) content.getChildAt(content.getChildCount() - 1);
        // The WebView must refuse universal file access and mixed content.
        assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        renderer.loadURL("file:///android_asset/ui.html");
        renderer.executeJS("start()");
        idle(0);
        assertEquals("file:///android_asset/ui.html", shadowOf(web).getLastLoadedUrl());
        // Until a page load has completed, start() must not be evaluated; once the callbacks
        // report success and the page is loaded again, it is.
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        renderer.loadURL("file:///android_asset/ui.html");
        idle(0);
        assertEquals("start()", shadowOf(web).getLastEvaluatedJavascript());

        renderer.setOverlayVisible(true);
        idle(50);
        assertTrue(renderer.getFrameReady());
        // The buffer holds 4 bytes per pixel, so 64 × 32 gives 8192; reading the buffer clears the
        // ready flag.
        assertEquals(64 * 32 * 4, renderer.getPixelBuffer().capacity());
        assertFalse(renderer.getFrameReady());
        // Actions follow MotionEvent: an up (1) with no gesture is refused, a down (0) is
        // captured, and a later move (2) stays captured.
        assertFalse(renderer.sendTouch(1, 1, 1));
        assertTrue(renderer.sendTouch(1, 1, 0));
        // An up and a new down both sent before the UI thread runs: the new gesture stays captured.
        assertTrue(renderer.sendTouch(1, 1, 1));
        assertTrue(renderer.sendTouch(1, 1, 0));
        idle(50);
        assertTrue(renderer.sendTouch(2, 2, 2));
        // A resize drops the ready frame until one of the new size is captured.
        idle(50);
        assertTrue(renderer.getFrameReady());
        // Resizing to 16 × 8 drops the ready frame until a 512-byte frame has been captured.
        renderer.resize(16, 8);
        idle(0);
        assertFalse(renderer.getFrameReady());
        idle(50);
        assertTrue(renderer.getFrameReady());
        assertEquals(16 * 8 * 4, renderer.getPixelBuffer().capacity());

        Object bridge = shadowOf(web).getJavascriptInterface("gameAPI");
        // The bridge object's class is not public, so the method is made accessible; a null
        // payload reaches the engine as empty text.
        java.lang.reflect.Method send = bridge.getClass().getMethod("sendEvent", String.class, String.class);
        send.setAccessible(true);
        send.invoke(bridge, "galactuz.ui", null);
        assertTrue(engine().contains("nativeOnJSEvent galactuz.ui "));
        renderer.destroy();
        idle(0);
        // destroy must remove the WebView from the content view.
        assertEquals(-1, content.indexOfChild(web));
    }

    @Test
    public void logsTheGameLifecycleOnly() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File log = new File(app.getFilesDir(), "game-lifecycle.txt");
        // A trim before the game exists must write nothing. Afterwards, the third space-separated
        // field of each line must give the game's created, started and resumed steps and
        // memory-pressure=10, the value of TRIM_MEMORY_RUNNING_LOW, with no entry for the portal's
        // start.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertFalse(log.exists());
        openGame();
        portal.start();
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertEquals(List.of("created", "started", "resumed", "memory-pressure=10"),
                Files.readAllLines(log.toPath(), StandardCharsets.UTF_8).stream()
                        .map(line -> line.split(" ")[2]).collect(Collectors.toList()));
    }
}
