package ch.srf.android.core.helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects image-loading settings through chained calls and turns them into a single Glide request
 * when done() runs. The setters only store values or fold them into requestOptions. done() first
 * skips activities that are already destroyed and clears any earlier view or target. It then
 * builds the request from a URL or a resource id, adds center cropping, and loads into the
 * ImageView, the Target, or both. Settings remain on the instance after done().
 */
public class GlideHelper {

    private Context context;
    private String imageUrl;
    private boolean asBitmap;
    private int imageResId;
    private Target target;
    private Target clearTarget;
    private boolean centerCrop;
    private ImageView imageView;
    private View clearView;

    /**
     * These transformations are used only in done's branch where center crop is on and an
     * ImageView is set. Other paths ignore them.
     */
    private List<Transformation<Bitmap>> transformations = new ArrayList<>();
    private RequestOptions requestOptions = new RequestOptions();
    private DrawableTransitionOptions drawableTransitionOptions = new DrawableTransitionOptions();

    public GlideHelper() {
        // On API 19 and lower the memory cache is skipped by default. A later skipMemoryCache call
        // replaces that setting.
        skipMemoryCache(Build.VERSION.SDK_INT <= 19);
    }

    public GlideHelper with(Context context) {
        this.context = context;
        return this;
    }

    public GlideHelper load(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    public GlideHelper placeholder(@DrawableRes int neutralResId) {
        // RequestOptions setters return the options to use, so each result is assigned back to
        // keep the change.
        requestOptions = requestOptions.placeholder(neutralResId);
        return this;
    }

    public GlideHelper placeholder(Drawable neutralDrawable) {
        requestOptions = requestOptions.placeholder(neutralDrawable);
        return this;
    }

    public GlideHelper centerCrop() {
        centerCrop = true;
        return this;
    }

    public GlideHelper skipMemoryCache(boolean skipMemoryCache) {
        requestOptions = requestOptions.skipMemoryCache(skipMemoryCache);
        return this;
    }

    public GlideHelper diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        requestOptions = requestOptions.diskCacheStrategy(diskCacheStrategy);
        return this;
    }

    public GlideHelper bitmapTransform(Transformation<Bitmap> transformation) {
        this.transformations.add(transformation);
        return this;
    }

    public GlideHelper into(ImageView imageView) {
        this.imageView = imageView;
        return this;
    }

    public GlideHelper clear(View view) {
        this.clearView = view;
        return this;
    }

    public void done() {
        // it's possible that the activity could be destroyed.
        // ignore the picture loading if it happens first, since the user left the activity already
        if(context instanceof Activity && ((Activity) context).isDestroyed()) {
            if(LogHelper.isEnabled(LogHelper.DEBUG)) {
                LogHelper.log(this, LogHelper.DEBUG, "ignore glide request for an already destroyed activity: url: {0}, resId: {1}, view: {2}", new Object[] {imageUrl, imageResId, imageView});
            }
            return;
        }

        RequestManager manager = Glide.with(context);
        if(clearView != null) {
            // Clearing cancels any pending load for that view and releases its resource before the
            // new request starts.
            manager.clear(clearView);
        }
        if(clearTarget != null) {
            manager.clear(clearTarget);
        }

        // If neither a URL nor a resource id is set, the builder stays null and nothing is loaded.
        RequestBuilder builder = null;
        if(imageUrl != null) {
            if(asBitmap) {
                builder = manager.asBitmap().load(imageUrl);
            } else {
                builder = manager.load(imageUrl)
                    .transition(drawableTransitionOptions);
            }
        }
        // If a URL and a resource id are both set, this branch replaces the builder made from the
        // URL.
        if(imageResId != 0) {
            if(asBitmap) {
                builder = manager.asBitmap().load(imageUrl);
            } else {
                builder = manager.load(imageResId)
                    .transition(drawableTransitionOptions);
            }
        }
        if(builder != null) {
            if (centerCrop) {
                if (imageView != null) {
                    // The stored list is copied so that it does not grow on each done() call.
                    // Center crop is added last, so it runs after the caller's transformations.
                    List<Transformation<Bitmap>> transforms = new ArrayList<>(transformations);
                    transforms.add(new CenterCropAdapter(imageView));
                    requestOptions = requestOptions.transforms(transforms.toArray(new Transformation[transforms.size()]));
                } else {
                    // With no ImageView, Glide's standard center crop uses the size that its
                    // target requests.
                    requestOptions = requestOptions.centerCrop();
                }
            }
            RequestBuilder requestBuilder = builder.apply(requestOptions);
            // If both an ImageView and a target are set, the same builder starts a separate load
            // into each one.
            if(imageView != null) {
                requestBuilder.into(imageView);
            }
            if(target != null) {
                requestBuilder.into(target);
            }
        }
    }

    /**
     * A center crop that uses the ImageView's laid-out size once a layout with positive width and
     * height has happened. Until then it falls back to the size that Glide passes in.
     */
    static class CenterCropAdapter extends CenterCrop implements View.OnLayoutChangeListener {

        private ImageView imageView;
        private int measuredWidth;
        private int measuredHeight;

        CenterCropAdapter(ImageView imageView) {
            this.imageView = imageView;
            // The listener is added at construction. It is removed at the first layout with a
            // positive size or at the first transform, whichever happens first.
            this.imageView.addOnLayoutChangeListener(this);
        }

        @Override
        protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
            // Removing the listener here stops later layouts from changing a size after a crop has
            // already used it.
            imageView.removeOnLayoutChangeListener(this);
            return super.transform(
                    pool,
                    toTransform,
                    measuredWidth > 0 ? measuredWidth : outWidth,
                    measuredHeight > 0 ? measuredHeight : outHeight
            );
        }

        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // For example, left 0, right 300, top 0 and bottom 200 give 300x200. A layout of zero
            // size is ignored and leaves the listener in place.
            int width = right - left;
            int height = bottom - top;

            if(width > 0 && height > 0) {
                measuredWidth = width;
                measuredHeight = height;
                imageView.removeOnLayoutChangeListener(this);
            }
        }
    }

}
