/*
 * Shows full-screen images from a URL array passed in the intent, starting at the given index,
 * using a locally cached copy when there is one and Picasso otherwise. With more than one image, a
 * Handler runnable that reposts itself advances the slide every DELAY_TIME milliseconds. Left and
 * right step by hand and stop that playback, the centre or enter key toggles it, and back closes
 * the screen. isRunning records whether the runnable is scheduled, so the keys neither post it
 * twice nor show needless toasts.
 */
package cn.selnelin.iptv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.net.URISyntaxException;
import java.util.Timer;

public class SlideActivity extends Activity {
    /**
     * Milliseconds each slide stays up during automatic playback.
     */
    private static final int DELAY_TIME = 3000;
    private ImageView imageView = null;
    private String urlStr = "";
    private String[] imagesURL = null;
    /**
     * Index into imagesURL; every change made in this class wraps at both ends.
     */
    private int mPosition = 0;
    private Target imageViewTarget;
    private Drawable mDefaultBackground;
    private DisplayMetrics mMetrics;
    private Intent intent = null;
    private Timer timer = new Timer();
    /**
     * True while the runnable is posted on the handler.
     */
    private boolean isRunning = false;
    private Handler handler = new Handler();
    /**
     * Wraps to 0 after the last image and reposts itself, so playback runs until removeCallbacks
     * (a key, or the screen's destroy).
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (mPosition < imagesURL.length - 1)
                mPosition++;
            else
                mPosition = 0;
            process();
            handler.postDelayed(this, DELAY_TIME);
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blank);
        imageView = (ImageView) findViewById(R.id.imageView);
        intent = getIntent();
        // The caller must supply this array; the position defaults to the first image.
        imagesURL = intent.getStringArrayExtra("ImagesURL");
        mPosition = intent.getIntExtra("ImagePosition", 0);
        try {
            // prepareBackgroundManager must run before process(), which needs mMetrics,
            // mDefaultBackground and imageViewTarget.
            prepareBackgroundManager();
            process();
            // A single image gets no automatic playback, and the centre key then does nothing.
            if (imagesURL.length > 1) {
                handler.postDelayed(runnable, DELAY_TIME);
                isRunning = true;
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this the runnable would keep reposting after the screen is gone.
        handler.removeCallbacks(runnable);
    }

    private void prepareBackgroundManager() throws URISyntaxException {
        // The target is kept in a field and reused for each Picasso load.
        imageViewTarget = new PicassoImageViewManagerTarget(imageView);
        mMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
        mDefaultBackground = getResources().getDrawable(R.drawable.default_background);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any manual step cancels automatic playback first; only the centre or enter key resumes
        // it.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {// 向前
            if (isRunning) {
                isRunning = false;
                handler.removeCallbacks(runnable);
                Utils.showToast(SlideActivity.this, "幻灯片播放已结束，按确定键恢复");
            }
            // E.g. with three images, left from 0 goes to 2, and right from 2 goes to 0.
            if (mPosition == 0)
                mPosition = imagesURL.length - 1;
            else
                mPosition--;
            process();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {// 向后
            if (isRunning) {
                isRunning = false;
                handler.removeCallbacks(runnable);
                Utils.showToast(SlideActivity.this, "幻灯片播放已结束，按确定键恢复");
            }
            if (mPosition == imagesURL.length - 1)
                mPosition = 0;
            else
                mPosition++;
            process();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {// 确定或回车键控制图片的播放
            if (imagesURL.length > 1) {
                if (isRunning) {
                    isRunning = false;
                    handler.removeCallbacks(runnable);
                    Utils.showToast(this, "取消幻灯片播放");
                } else {
                    // Resuming waits a full DELAY_TIME before the next image.
                    handler.postDelayed(runnable, DELAY_TIME);
                    isRunning = true;
                    Utils.showToast(this, "开始幻灯片播放");
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            // 上下键不处理
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {// 返回键退出
            finish();
        }
        // Returns false for every key, including the handled ones, so default key handling still
        // runs.
        return false;
    }

    private void process() { //显示图片文件缓存
        String fileName = Utils.getFileNameFromURL(imagesURL[mPosition]);
        // The cache is looked up by file name; on a miss Picasso loads the URL scaled to fit the
        // screen in pixels and shows the default background on error.
        Bitmap bitmap = Utils.getPhotoCache(SlideActivity.this, fileName);
        if (bitmap == null) {
            Picasso.with(this).load(imagesURL[mPosition]).centerInside().resize(mMetrics.widthPixels, mMetrics.heightPixels).error(mDefaultBackground).into(imageViewTarget);
        } else
            imageView.setImageBitmap(bitmap);
    }
}
