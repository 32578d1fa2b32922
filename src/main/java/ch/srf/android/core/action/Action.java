/*
 * Fluent Runnable contract: bind a model, attach a view or resource id, name the triggering event,
 * and register with an ActionManager.
 */
package ch.srf.android.core.action;

import androidx.annotation.IdRes;

public interface Action<S, T> extends Runnable {

    Action<S, T> bind(S model);

    Action<S, T> to(T view);

    Action<S, T> to(@IdRes int resourceId);

    Action<S, T> with(String event);

    int getResourceId();

    boolean isEnabled();

    boolean isVisible();

    Action<S, T> into(ActionManager actionManager);

}
