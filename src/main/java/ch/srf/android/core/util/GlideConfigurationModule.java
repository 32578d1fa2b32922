/*
 * Configures Glide for the app through the GlideModule hooks. Only applyOptions changes anything:
 * it swaps in empty caches on old Android releases. registerComponents adds no custom loaders or
 * decoders.
 */
package ch.srf.android.core.util;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.module.GlideModule;

/** Configure glide: disable memory caches on API level 19 and below */
public class GlideConfigurationModule implements GlideModule
{
	@Override
	public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder)
	{
		// SDK_INT 19 or lower takes this branch and 20 or higher keeps Glide's default pools.
		// Example: SDK_INT 19 enters it and SDK_INT 21 skips it.
		if (Build.VERSION.SDK_INT <= 19)
		{
			// A maximum size of 0 lets neither the bitmap pool nor the resource cache hold
			// entries, so decoded images are not kept in memory between loads.
			builder.setBitmapPool(new LruBitmapPool(0));
			builder.setMemoryCache(new LruResourceCache(0));
		}
	}

	@Override
	public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry)
	{

	}
}
