/*
 * Shows two-way video from IcamService's native layer in a full-screen overlay window added
 * through WindowManager, not in the activity's own content view. onCreate publishes the activity
 * in the static instance, builds the overlay and hands its AndroidVideoWindowImpl to
 * IcamService.jni, then enlarges the video view. Back reports error 102 to jni, shrinks the view
 * and finishes, and onDestroy removes the overlay. setWindowShow also stops MainActivity's
 * AUTO_PLAY messages when the video is shown and queues a new one when it is hidden.
 */
package cn.selnelin.iptv;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import cn.selnelin.iptv.service.IcamService;

import mediastream.AndroidVideoWindowImpl;
import mediastream.GL2JNIView;

public class DoubleVideoActivity extends Activity {

    /**
     * Static so the static setWindowShow can resize it. It is null until initTwoWayVideoView runs,
     * and setWindowShow does nothing before then.
     */
    private static GL2JNIView glSurfaceView;
    public AndroidVideoWindowImpl mVideoWindow;
    public static DoubleVideoActivity instance = null;
    public View twoWayVideoView;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams wmParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before the setWindowShow(true) below, which reads instance to get the
        // display size.
        instance = this;
        initTwoWayVideoView();
        IcamService.jni.setVideoWindow(mVideoWindow);
        // initTwoWayVideoView ended with setWindowShow(false), which queued an AUTO_PLAY message
        // if MainActivity is running. This call removes that message and sizes the view to the
        // display.
        setWindowShow(true);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only when jni exists. Otherwise the method returns false without
        // calling the superclass, so the key is reported unhandled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (IcamService.jni != null) {
                IcamService.jni.setError(102);
                setWindowShow(false);
                finish();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The overlay belongs to the WindowManager, not to this activity's view tree, so it has to
        // be removed explicitly or it stays on screen.
        mWindowManager.removeView(twoWayVideoView);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initTwoWayVideoView() {
        wmParams = new WindowManager.LayoutParams();
        mWindowManager = (WindowManager) getApplication().getSystemService(WINDOW_SERVICE);
        // A TYPE_PHONE window with FLAG_NOT_FOCUSABLE does not take key focus, so key events such
        // as back still reach this activity.
        wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        wmParams.format = PixelFormat.RGBA_8888;
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        wmParams.gravity = Gravity.TOP | Gravity.RIGHT;
        wmParams.x = 0;
        wmParams.y = 0;
        wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        LayoutInflater inflater = LayoutInflater.from(getApplication());

        twoWayVideoView = inflater.inflate(R.layout.twoway_videoview_layout, null);

        mWindowManager.addView(twoWayVideoView, wmParams);
        glSurfaceView = (GL2JNIView) twoWayVideoView.findViewById(R.id.twoWayVideoview);
        // The view starts at 0×0, so the video stays hidden until onCreate shows it.
        setWindowShow(false);
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        twoWayVideoView.measure(widthMeasureSpec, heightMeasureSpec);
        mVideoWindow = new AndroidVideoWindowImpl(glSurfaceView);
        mVideoWindow.init();

    }
    
    public static void setWindowShow(boolean isShow) {
        if (glSurfaceView != null) {
            LinearLayout.LayoutParams lpara = (LinearLayout.LayoutParams) glSurfaceView.getLayoutParams();
            if (isShow) {
                MainActivity.instance.handler.removeMessages(MainActivity.AUTO_PLAY);
                lpara.width = Utils.getDisplaySize(instance).x;
                lpara.height = Utils.getDisplaySize(instance).y;
            } else {
                // When MainActivity is absent or stopped, hiding schedules no auto-play.
                if (MainActivity.instance != null && !MainActivity.instance.isStop) {
                    MainActivity.instance.handler.sendEmptyMessageDelayed(MainActivity.AUTO_PLAY, MainActivity.AUTO_PLAY_DELAY);
                }
                lpara.width = 0;
                lpara.height = 0;
            }

            glSurfaceView.setLayoutParams(lpara);
        }
    }

}
