package com.telvitro.client;

// Re-runs ensureIme() on the activity, used as a delayed retry.
public class ImeRetry implements Runnable {
    private MuNativeActivity activity;
    public ImeRetry(MuNativeActivity activity) { this.activity = activity; }
    @Override
    public void run() {
        activity.ensureIme();
    }
}
