package android.support.v17.leanback.app;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for leanback's BackgroundManager, which no registry serves: it only keeps the
 * background it is given, with the two members PicassoBackgroundManagerTarget calls.
 */
public class BackgroundManager {
    private Bitmap mBitmap;
    private Drawable mDrawable;

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        mDrawable = null;
    }

    public void setDrawable(Drawable drawable) {
        mDrawable = drawable;
        mBitmap = null;
    }
}
