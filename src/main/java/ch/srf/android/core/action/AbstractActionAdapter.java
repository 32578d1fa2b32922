/*
 * Base for actions that hold a model and a target (a MenuItem or a View) and register themselves
 * as its click listener. bind, to and with are fluent and may come in any order, because the
 * listener is attached by whichever of to(view) or with(event) runs once both a view and an event
 * are set. Only the "onClick" event is wired. Subclasses supply run and react through the
 * onModelChanged, onModelUnchanged and onViewChanged hooks.
 */
package ch.srf.android.core.action;

import android.view.MenuItem;
import android.view.View;

import androidx.annotation.IdRes;

import java.util.Objects;

public abstract class AbstractActionAdapter<S, T> implements MenuItem.OnMenuItemClickListener, View.OnClickListener, Action<S, T> {

    protected S model;
    protected T view;

    protected String event;
    private int resourceId;

    @Override
    public int getResourceId() {
        return resourceId;
    }

    @Override
    public final Action<S, T> bind(S model) {
        // The comparison uses equals, not identity, so binding an equal but distinct model keeps
        // the old instance and only fires onModelUnchanged.
        if (!Objects.equals(this.model, model)) {
            S previousModel = this.model;
            this.model = model;
            onModelChanged(this.model, previousModel);
        } else {
            this.onModelUnchanged(this.model);
        }
        return this;
    }

    @Override
    public final Action<S, T> to(@IdRes int resourceId) {
        this.resourceId = resourceId;
        return this;
    }

    @Override
    public final Action<S, T> to(T view) {
        // This is an identity check. Passing the same view again skips unbinding and
        // onViewChanged, but the listener is still re-registered below.
        if (this.view != view) {
            // Must run while this.view still holds the old target, because unbindEventListener
            // clears the listener on the current view.
            unbindEventListener();
            T previousView = this.view;
            this.view = view;
            onViewChanged(this.view, previousView);
        }
        bindEventListener();
        return this;
    }

    @Override
    public final Action<S, T> with(String event) {
        this.event = event;
        bindEventListener();
        return this;
    }

    @Override
    public Action<S, T> into(ActionManager manager) {
        manager.addAction(this);
        return this;
    }

    private void bindEventListener() {
        if (event == null || view == null) {
            return;
        }
        if ("onClick".equals(event)) {
            if (view instanceof MenuItem) {
                ((MenuItem) view).setOnMenuItemClickListener(this);
                // Once bound, the resource id follows the view's own id and overrides any value
                // set earlier through to(int).
                resourceId = ((MenuItem) view).getItemId();
            } else {
                ((View) view).setOnClickListener(this);
                resourceId = ((View) view).getId();
            }
        }
    }

    private void unbindEventListener() {
        if (view == null) {
            return;
        }
        if ("onClick".equals(event)) {
            if (view instanceof MenuItem) {
                ((MenuItem) view).setOnMenuItemClickListener(null);
            } else {
                ((View) view).setOnClickListener(null);
            }
        }
    }

    @Override
    public final void onClick(View v) {
        if ("onClick".equals(event) && isEnabled()) {
            run();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // For onClick the item counts as handled even while the action is disabled, so the click
        // is consumed without running.
        if ("onClick".equals(event)) {
            if (isEnabled())
                run();
            return true;
        }
        return false;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    protected void onModelChanged(S model, S previousModel) {
    }

    protected void onModelUnchanged(S newModel) {
    }

    protected void onViewChanged(T view, T previousView) {
    }

}
