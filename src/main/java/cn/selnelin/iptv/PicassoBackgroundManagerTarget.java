/*
 * Adapts a Picasso load to a Leanback BackgroundManager: a loaded bitmap becomes the background,
 * and a failed load shows the error drawable.
 */
package cn.selnelin.iptv;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v17.leanback.app.BackgroundManager;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class PicassoBackgroundManagerTarget implements Target {
    BackgroundManager mBackgroundManager;

    public PicassoBackgroundManagerTarget(BackgroundManager backgroundManager) {
        mBackgroundManager = backgroundManager;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        mBackgroundManager.setBitmap(bitmap);
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        mBackgroundManager.setDrawable(errorDrawable);
    }

    /**
     * No placeholder is applied, so the previous background stays until the load ends.
     */
    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) { }

    /**
     * Equality and hash depend only on the wrapped manager, so two targets for the same manager
     * count as the same target wherever they are compared or hashed.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PicassoBackgroundManagerTarget that = (PicassoBackgroundManagerTarget) o;

        if (!mBackgroundManager.equals(that.mBackgroundManager)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return mBackgroundManager.hashCode();
    }
}
