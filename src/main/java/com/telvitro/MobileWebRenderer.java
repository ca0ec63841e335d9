/*
 * Renders a web page in an off-screen WebView and copies each drawn frame into a direct RGBA byte
 * buffer that a caller collects. All WebView work runs on the main looper: the constructor
 * allocates the buffers and posts WebView setup, and loadURL, executeJS, resize and destroy post
 * their work the same way. JavaScript sent before the page finishes loading is queued and flushed
 * in onPageFinished. Captures go through requestCapture, which keeps at most one delayed draw
 * pending; the consumer polls getFrameReady and then calls getPixelBuffer, which clears the flag
 * so the next capture may run. Touches are replayed into the WebView as MotionEvents, and page
 * scripts call back through the gameAPI bridge.
 */
package com.telvitro;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class MobileWebRenderer {
    /**
     * Delay before a scheduled capture; since only one can be pending, scheduled captures run at
     * most about 30 times per second (1000 / 33).
     */
    private static final int CAPTURE_INTERVAL_MS = 33;

    private final Activity mActivity;
    private final Handler mUiHandler;

    private WebView mWebView;
    private ViewGroup mHostView;
    private Bitmap mBitmap;
    private Canvas mCanvas;
    /**
     * Holds the last captured frame as width*height*4 bytes; the same buffer is handed to the
     * consumer and overwritten by later captures.
     */
    private ByteBuffer mPixelBuffer;

    private int mWidth, mHeight;

    /**
     * Scripts from executeJS that arrived before the page loaded, drained in submission order in
     * onPageFinished.
     */
    private final ConcurrentLinkedQueue<String> mPendingJS = new ConcurrentLinkedQueue<>();

    /**
     * True while a delayed capture is posted, so repeated requestCapture calls collapse into a
     * single draw.
     */
    private final AtomicBoolean mCaptureScheduled = new AtomicBoolean(false);

    private volatile boolean mPageLoaded = false;
    /**
     * Set by a capture and cleared by getPixelBuffer, loadURL, resize and hiding; while it is true
     * requestCapture does nothing, so no new frame is drawn until the current one is taken.
     */
    private volatile boolean mFrameReady = false;
    private volatile boolean mVisible = false;

    /**
     * Used only on the caller's thread in sendTouch; a MOVE, UP or CANCEL is accepted only after a
     * DOWN has started a gesture.
     */
    private boolean mTouchCaptured = false;
    private long mTouchDownTime = 0;

    public MobileWebRenderer(Activity activity, int width, int height) {
        mActivity = activity;
        // Sizes are clamped to at least 1 so the bitmap and buffer are never zero-sized; for
        // example 0x720 becomes 1x720.
        mWidth = Math.max(1, width);
        mHeight = Math.max(1, height);
        mUiHandler = new Handler(Looper.getMainLooper());

        allocBuffers(mWidth, mHeight);
        // Until this posted setup runs, mWebView is null, and the null checks in the other posted
        // tasks make them skip their work.
        mUiHandler.post(this::initWebViewOnUIThread);
    }

    private void allocBuffers(int w, int h) {
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        // Four bytes per pixel; for example 1280x720 allocates 3,686,400 bytes.
        mPixelBuffer = ByteBuffer.allocateDirect(w * h * 4);
    }

    private void initWebViewOnUIThread() {
        mWebView = new WebView(mActivity);
        // If the content view is missing, the WebView is not attached anywhere, but
        // measureAndLayout below still gives it its size.
        mHostView = mActivity.findViewById(android.R.id.content);
        WebSettings s = mWebView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowFileAccessFromFileURLs(true);
        s.setAllowUniversalAccessFromFileURLs(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setBuiltInZoomControls(false);
        s.setSupportZoom(false);
        s.setLoadWithOverviewMode(false);
        s.setUseWideViewPort(false);
        s.setTextZoom(100);

        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.addJavascriptInterface(new GameAPIBridge(), "gameAPI");

        mWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        mWebView.setVisibility(View.VISIBLE);
        mWebView.setAlpha(1.0f);
        mWebView.setFocusable(true);
        mWebView.setFocusableInTouchMode(true);
        mWebView.setInitialScale(100);
        // Keep the view off-screen; frames are captured into the bitmap instead.
        mWebView.setX(-100000);
        mWebView.setY(-100000);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Queued scripts are evaluated only after the load flag is set, and then a capture
                // is requested so the finished page gets drawn.
                mPageLoaded = true;
                String js;
                while ((js = mPendingJS.poll()) != null)
                    view.evaluateJavascript(js, null);
                requestCapture();
            }
        });

        if (mHostView != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mWidth, mHeight);
            mHostView.addView(mWebView, params);
        }

        // Measuring and laying out explicitly gives the off-screen view its exact width and height
        // straight away, including when it was not added to a host.
        measureAndLayout();
    }

    public void setOverlayVisible(boolean visible) {
        mVisible = visible;
        // Hiding clears the ready flag so a stale frame is not reported; showing asks for a fresh
        // capture.
        if (visible) requestCapture();
        else mFrameReady = false;
    }

    private void measureAndLayout() {
        if (mWebView == null) return;
        mWebView.measure(
            View.MeasureSpec.makeMeasureSpec(mWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(mHeight, View.MeasureSpec.EXACTLY));
        mWebView.layout(0, 0, mWidth, mHeight);
    }

    public void loadURL(final String url) {
        // Both flags are cleared on the caller's thread at once, so getFrameReady reads false and
        // executeJS queues scripts until the new page finishes.
        mPageLoaded = false;
        mFrameReady = false;
        mUiHandler.post(() -> { if (mWebView != null) mWebView.loadUrl(url); });
    }

    public void executeJS(final String js) {
        mUiHandler.post(() -> {
            // The load check happens on the UI thread when the task runs, so it matches the state
            // onPageFinished sets on that same thread.
            if (!mPageLoaded) { mPendingJS.add(js); return; }
            if (mWebView != null) { mWebView.evaluateJavascript(js, null); requestCapture(); }
        });
    }

    public void requestCapture() {
        // Skips when hidden, when not loaded, or when a frame is still waiting to be collected.
        if (!mVisible || !mPageLoaded || mFrameReady) return;
        if (!mCaptureScheduled.compareAndSet(false, true)) return;
        mUiHandler.postDelayed(() -> {
            // The pending flag is cleared before drawing, so a request made during or after this
            // capture can schedule the next one.
            mCaptureScheduled.set(false);
            captureOnUIThread();
        }, CAPTURE_INTERVAL_MS);
    }

    private void captureOnUIThread() {
        // Visibility is checked again because it may have changed during the delay.
        if (!mVisible || mWebView == null || mBitmap == null || mCanvas == null) return;
        // The page background is transparent, so the bitmap is erased first; otherwise see-through
        // areas would keep the previous frame's pixels.
        mBitmap.eraseColor(Color.TRANSPARENT);

        mWebView.draw(mCanvas);

        // copyPixelsToBuffer writes from the buffer's current position and advances it, so the
        // position is rewound before each copy.
        mPixelBuffer.position(0);
        mBitmap.copyPixelsToBuffer(mPixelBuffer);
        mFrameReady = true;
    }

    public boolean getFrameReady() { return mFrameReady; }

    public ByteBuffer getPixelBuffer() {
        // Taking the frame clears the ready flag, which lets the next requestCapture draw again;
        // the position is rewound for reading.
        mFrameReady = false;
        mPixelBuffer.position(0);
        return mPixelBuffer;
    }

    /**
     * actionType 0 is down, 1 up, 2 move, 3 cancel, and any other value is sent as a move;
     * coordinates go to the view unchanged. Returns false when hidden or when a non-down arrives
     * with no gesture started, and true once the event is posted.
     */
    public boolean sendTouch(final float areaX, final float areaY, final int actionType) {
        if (!mVisible) return false;
        boolean isDown = (actionType == 0);

        if (isDown) {
            mTouchCaptured = true;
            mTouchDownTime = SystemClock.uptimeMillis();
        } else if (!mTouchCaptured) {
            return false;
        }
        // The down time is copied before an UP or CANCEL resets it, so the posted event still
        // carries its gesture's down time.
        final long gestureDownTime = mTouchDownTime;
        // The gesture ends on UP or CANCEL: release the captured touch here, on the caller's
        // thread, so that a down sent before the UI thread handles this event stays captured.
        if (actionType == 1 || actionType == 3) {
            mTouchCaptured = false;
            mTouchDownTime = 0;
        }

        mUiHandler.post(() -> {
            if (mWebView == null) return;
            long now = SystemClock.uptimeMillis();

            int motionAction;
            switch (actionType) {
                case 0: motionAction = MotionEvent.ACTION_DOWN; break;
                case 1: motionAction = MotionEvent.ACTION_UP;   break;
                case 2: motionAction = MotionEvent.ACTION_MOVE; break;
                case 3: motionAction = MotionEvent.ACTION_CANCEL; break;
                default: motionAction = MotionEvent.ACTION_MOVE; break;
            }

            // Falls back to the current time if no down time was recorded.
            long downTime = (gestureDownTime > 0) ? gestureDownTime : now;

            MotionEvent evt = MotionEvent.obtain(downTime, now, motionAction, areaX, areaY, 0);
            mWebView.onTouchEvent(evt);
            evt.recycle();

            requestCapture();
        });
        return true;
    }

    /**
     * A resize to the same clamped size does nothing. Otherwise new buffers are allocated, so a
     * buffer returned earlier by getPixelBuffer is no longer written.
     */
    public void resize(int newWidth, int newHeight) {
        mUiHandler.post(() -> {
            int nw = Math.max(1, newWidth), nh = Math.max(1, newHeight);
            if (nw == mWidth && nh == mHeight) return;
            mWidth = nw; mHeight = nh;
            mFrameReady = false;
            allocBuffers(mWidth, mHeight);
            if (mWebView != null) {
                mWebView.setInitialScale(100);
                ViewGroup.LayoutParams lp = mWebView.getLayoutParams();
                if (lp != null) { lp.width = mWidth; lp.height = mHeight; mWebView.setLayoutParams(lp); }
                measureAndLayout();
                requestCapture();
            }
        });
    }

    /**
     * After this runs mWebView is null, so touches, scripts, loads and captures posted later
     * return early.
     */
    public void destroy() {
        mUiHandler.post(() -> {
            if (mWebView != null) {
                if (mHostView != null) mHostView.removeView(mWebView);
                mWebView.stopLoading(); mWebView.destroy(); mWebView = null;
            }
            mHostView = null;
        });
    }

    /**
     * Methods called from page scripts; WebView calls them on a background thread, not the UI
     * thread. sendEvent passes an empty string in place of null JSON data.
     */
    private class GameAPIBridge {
        @JavascriptInterface
        public void sendEvent(String eventName, String jsonData) {
            nativeOnJSEvent(eventName, jsonData != null ? jsonData : "");
        }
        @JavascriptInterface
        public int getBrowserId() { return 0; }
        @JavascriptInterface
        public void requestCapture() { MobileWebRenderer.this.requestCapture(); }
        @JavascriptInterface
        public void log(String msg) {}
    }

    /**
     * Implemented in the native library, which receives each event that page scripts send.
     */
    private static native void nativeOnJSEvent(String eventName, String jsonData);
}
