/*
 * Binds text, images and compound drawables to views, hiding a view when its content is null and
 * skipping updates that would change nothing. A view carrying a Runnable under the custom-chain
 * tag is registered when bound with content and unregistered when hidden. onConfigurationChanged
 * reruns every registered Runnable. dispose clears the set and sets it to null.
 */
package ch.srf.android.component.helper;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

import ch.srf.android.R;
import ch.srf.android.core.helper.GlideHelper;
import ch.srf.android.core.intf.Disposeable;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import java.util.HashSet;
import java.util.Set;

public class ViewBindingHelper implements Disposeable {

    /**
     * A set, so a Runnable bound many times is stored once. The order of reruns is not defined.
     */
    private Set<Runnable> customizables = new HashSet<>();


    public TextView bindTextView(TextView textView, CharSequence text) {

        if (textView == null) return null;

        if (text != null) {
            if (textView.getVisibility() != View.VISIBLE) {
                textView.setVisibility(View.VISIBLE);
            }
            // Skips setText when the content is equal to what the view shows, which avoids
            // needless relayout.
            if (!text.equals(textView.getText())) {
                textView.setText(text);
            }
            register(textView);
        } else {
            // Clearing and unregistering happen only on the change to GONE. A view that is already
            // gone keeps its text and its registration.
            if (textView.getVisibility() != View.GONE) {
                textView.setVisibility(View.GONE);
                textView.setText(null);
                unregister(textView);
            }
        }

        return textView;
    }


    public ImageView bindImageView(@NonNull ImageView imageView, String url) {
        return bindImageView(imageView, url, -1);
    }


    public ImageView bindImageView(@NonNull ImageView imageView, String url, @DrawableRes int placeholderId) {
        return bindImageView(imageView, url, placeholderId, true);
    }


    public ImageView bindImageView(@NonNull ImageView imageView, String url, @DrawableRes int placeholderId, boolean centerCrop) {
        return bindImageView(imageView, url, placeholderId, centerCrop, 0);
    }


    public ImageView bindImageView(@NonNull ImageView imageView, String url, @DrawableRes int placeholderId, boolean centerCrop, int roundedCornersRadius) {
        // Both branches configure this helper, and done() is called once at the end either way.
        GlideHelper helper = new GlideHelper().with(imageView.getContext());
        if (url == null) {
            if (imageView.getVisibility() != View.GONE) {
                imageView.setVisibility(View.GONE);
            }
            helper.clear(imageView);
            imageView.setImageBitmap(null);
            // Clearing the stored URL makes the next non-null URL load even if it matches the
            // previous one.
            imageView.setTag(R.id.srflib_tag_image_url, null);
            unregister(imageView);
        } else {
            if (imageView.getVisibility() != View.VISIBLE) {
                imageView.setVisibility(View.VISIBLE);
            }
            String tag = (String) imageView.getTag(R.id.srflib_tag_image_url);
            // The tag remembers the last URL loaded. For example, binding "a" twice loads once,
            // and binding "a" then "b" reloads.
            if (tag == null || !tag.equals(url)) {
                imageView.setTag(R.id.srflib_tag_image_url, url);
                helper.load(url);
                if (centerCrop) {
                    helper.centerCrop();
                }
                helper.into(imageView).diskCacheStrategy(DiskCacheStrategy.ALL).skipMemoryCache(true).placeholder(placeholderId);
                // A radius of 0, as passed by the shorter overloads, adds no rounding.
                if (roundedCornersRadius > 0) {
                    helper.bitmapTransform(new RoundedCorners(roundedCornersRadius));
                }
            }
            register(imageView);
        }
        helper.done();

        return imageView;
    }


    /**
     * Binds the compound drawables.
     *
     * @param textView       - The TextView.
     * @param startDrawable  - The image for the left position.
     * @param topDrawable    - The image for the top position.
     * @param endDrawable    - The image for the right position.
     * @param bottomDrawable - The image for the bottom position.
     * @return The TextView.
     */
    public TextView bindCompoundDrawables(TextView textView, @DrawableRes int startDrawable, @DrawableRes int topDrawable, @DrawableRes int endDrawable, @DrawableRes int bottomDrawable) {

        Drawable[] drawables = textView.getCompoundDrawables();
        // The setter is skipped only when all four requested ids are 0 and the view has no
        // compound drawable. Indices 0 to 3 of getCompoundDrawables are left, top, right and
        // bottom.
        boolean change = (startDrawable != 0 || drawables[0] != null) ||
                (topDrawable != 0 || drawables[1] != null) ||
                (endDrawable != 0 || drawables[2] != null) ||
                (bottomDrawable != 0 || drawables[3] != null);

        if (change) {
            textView.setCompoundDrawablesWithIntrinsicBounds(startDrawable, topDrawable, endDrawable, bottomDrawable);
        }
        return textView;
    }


    public void onConfigurationChanged() {
        for (Runnable customizable : this.customizables) {
            customizable.run();
        }
    }


    public void register(View view) {
        // The tag must hold a Runnable or null. Any other type makes the cast throw
        // ClassCastException.
        Runnable customChain = (Runnable) view.getTag(R.id.srflib_tag_custom_chain);
        if (customChain != null) {
            this.customizables.add(customChain);
        }
    }

    public void unregister(View view) {
        Runnable customChain = (Runnable) view.getTag(R.id.srflib_tag_custom_chain);
        if (customChain != null) {
            this.customizables.remove(customChain);
        }
    }

    @Override
    public void dispose() {
        // The null check makes a second dispose do nothing.
        if (this.customizables != null) {
            this.customizables.clear();
            this.customizables = null;
        }

    }

}
