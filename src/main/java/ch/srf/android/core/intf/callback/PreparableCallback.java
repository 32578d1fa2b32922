/*
 * Extends Callback with onPrepare, which returns a possibly transformed response of the same type.
 */
package ch.srf.android.core.intf.callback;

public interface PreparableCallback<T> extends Callback<T> {

	T onPrepare(T t);
}
