package cn.selnelin.iptv;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Picasso target that puts the loaded bitmap, or the error drawable on failure, onto an ImageView.
 */
public class PicassoImageViewManagerTarget implements Target {
    ImageView mImageView;

    public PicassoImageViewManagerTarget(ImageView imageView) {
        mImageView = imageView;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        mImageView.setImageBitmap(bitmap);
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        mImageView.setImageDrawable(errorDrawable);
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) { }

    /**
     * Equality and hash follow the wrapped ImageView, so two targets for the same view count as
     * the same target.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PicassoImageViewManagerTarget that = (PicassoImageViewManagerTarget) o;

        return mImageView.equals(that.mImageView);
    }

    @Override
    public int hashCode() {
        return mImageView.hashCode();
    }
}
