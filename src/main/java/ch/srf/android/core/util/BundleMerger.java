/*
 * Copies a fixed list of extras keys into a result Intent from its own extras and from a second
 * Intent's extras. For each key, a value present in the second Intent is written after the
 * result's own value, so it wins. Values are written back through typed putExtra overloads chosen
 * by runtime class.
 */
package ch.srf.android.core.util;

import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;

public class BundleMerger {
	private String [] params;
	
	public BundleMerger(String [] params) {
		this.params = params;
	}
	
	public Intent mergeExtras(Intent result, Intent intent) {
		Bundle extras1 = result.getExtras();
		Bundle extras2 = intent.getExtras();

		// Keys absent from both bundles are not touched; a key present with a null value is still
		// copied, as a null String.
		for (String param : params) {
			if (extras1 != null && hasKey(extras1, param)) {
				addToExtras(result, param, extras1.get(param));
			}
			
			if (extras2 != null  && hasKey(extras2, param)) {
				addToExtras(result, param, extras2.get(param));
			}
		}
		
		return result;
	}
	
	private boolean hasKey(Bundle bundle, String key)  {
		return bundle.keySet().contains(key);
	}
	
	private void addToExtras(Intent intent, String key, Object value) {
		// The first branch matching the value's runtime class wins; a value matching none, such as
		// a Bundle, is not written.
		if (value == null) {
			intent.putExtra(key, (String)null);
		}
		else if (Double.class.isAssignableFrom(value.getClass())) {
			intent.putExtra(key, (Double)value);
		}
		else if (double.class.isAssignableFrom(value.getClass())) {
			intent.putExtra(key, (double)value);
		}
		else if (Float.class.isAssignableFrom(value.getClass())) {
			intent.putExtra(key, (Float)value);
		}
		else if (Float.TYPE.isAssignableFrom(value.getClass())) {
			intent.putExtra(key, (float)value);
		}
		else if (Long.TYPE.isAssignableFrom(value.getClass())) {
			intent.putExtra(key, (long)value);
		}
		else if (Long.class.isAssignableFrom(value.getClass())) {
			intent.putExtra(key, (Long)value);
		}
		else if (Integer.class.isAssignableFrom(value.getClass())) {
			intent.putExtra(key, (Integer)value);
		}
		else if (Integer.TYPE.isAssignableFrom(value.getClass())) {
			intent.putExtra(key, (int)value);
		}
		else if (Byte.class.isAssignableFrom(value.getClass())) {
			intent.putExtra(key, (Byte)value);
		}
		else if (Byte.TYPE.isAssignableFrom(value.getClass())) {
			intent.putExtra(key, (byte)value);
		}
		else if (String.class.isAssignableFrom(value.getClass())) {
			intent.putExtra(key, (String)value);
		}
		else if (Serializable.class.isAssignableFrom(value.getClass())) {
			intent.putExtra(key, (Serializable)value);
		}
	}
}
