/*
 * Keeps a small button with the launcher icon floating over other apps for as long as the service
 * lives. onCreate builds the view and adds it to the window manager, and onDestroy removes that
 * same view, so the two fields link the pair. A tap on the button calls LockActivity.lock, which
 * locks only while MyAdmin is active.
 */
package com.galbevex.screenlock;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

/** While it runs, a floating button over other apps locks the screen when tapped. */
public class FloatingViewService extends Service {

    /**
     * Both fields are set in onCreate and read again in onDestroy, which removes exactly the view
     * that was added.
     */
    private WindowManager windowManager;
    private ImageView floatingView;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is only ever started and
        // stopped.
        return null;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate() {
        super.onCreate();
        floatingView = new ImageView(this);
        floatingView.setImageResource(R.mipmap.ic_launcher);
        floatingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LockActivity.lock(FloatingViewService.this);
            }
        });

        // API 26 (O) and later need TYPE_APPLICATION_OVERLAY for overlays, and older releases take
        // TYPE_PHONE. FLAG_NOT_FOCUSABLE passes key input to the app underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // Pins the button to the top corner on the start side.
        params.gravity = Gravity.TOP | Gravity.START;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(floatingView, params);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        windowManager.removeView(floatingView);
    }
}
