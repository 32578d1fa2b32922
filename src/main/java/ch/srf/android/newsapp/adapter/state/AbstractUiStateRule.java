package ch.srf.android.newsapp.adapter.state;

import androidx.annotation.NonNull;

import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.intf.support.PropertyChangeSupport;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Rule that sets view-holder state from a model and re-applies it when a watched model fires a
 * property change. S is the model type, T the view-holder type.
 */
public abstract class AbstractUiStateRule<S, T> implements PropertyChangeListener
{
    /**
     * isApplicable fails if any rule in when does not apply or any rule in not does apply.
     */
    private List<AbstractUiStateRule<S, T>> when = new ArrayList<>();
    private List<AbstractUiStateRule<S, T>> not = new ArrayList<>();
    private List<S> watch = new ArrayList<>();

    private S model;
    private T holder;

    /**
     * Removes one list entry and, for PropertyChangeSupport models, the listener. Returns this so
     * calls can be chained.
     */
    public AbstractUiStateRule<S, T> unwatch(S model)
    {
        watch.remove(model);

        if (model instanceof PropertyChangeSupport)
        {
            ((PropertyChangeSupport) model).removePropertyChangeListener(this);
        }

        return this;
    }

    /**
     * Duplicates are not checked. Only models implementing PropertyChangeSupport get the listener;
     * other models are just added to the list.
     */
    public AbstractUiStateRule<S, T> watch(S model)
    {
        watch.add(model);

        if (model instanceof PropertyChangeSupport)
        {
            ((PropertyChangeSupport) model).addPropertyChangeListener(this);
        }

        return this;
    }

    /**
     * Returns the live list, not a copy, so caller changes affect this rule.
     */
    public List<S> getWatches()
    {
        return watch;
    }

    /**
     * Checks if this rule applies to the given view holder and the assigned item model.
     * @param viewHolder assigned view holder
     * @param model item model assigned to the view holder
     * @return true if the rule is applicable. false if not.
     */
    public boolean isApplicable(T viewHolder, S model)
    {
        // Both branches give the same result and differ only in order. The shorter list is checked
        // first (on a tie, not goes first) so a mismatch returns early. With both lists empty the
        // rule always applies.
        if (when.size() < not.size())
        {
            for (AbstractUiStateRule<S, T> rule : when)
            {
                if (!rule.isApplicable(viewHolder, model))
                {
                    return false;
                }
            }

            for (AbstractUiStateRule<S, T> rule : not)
            {
                if (rule.isApplicable(viewHolder, model))
                {
                    return false;
                }
            }
        }
        else
        {
            for (AbstractUiStateRule<S, T> rule : not)
            {
                if (rule.isApplicable(viewHolder, model))
                {
                    return false;
                }
            }

            for (AbstractUiStateRule<S, T> rule : when)
            {
                if (!rule.isApplicable(viewHolder, model))
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Invoked, when a model property has changed.
     * Overwrite this method in order to update the view holder properties.
     * @param viewHolder the view holder that this style applies to
     * @param model the item model this style applies to
     * @param propertyName the property name of the property that has changed
     * @param value the new value
     * @param oldValue old value
     */
    protected void onModelChanged(T viewHolder, S model, String propertyName, Object value, Object oldValue)
    {
    }

    /**
     * Invoked, when a rule applies to a view holder.
     * @param viewHolder the view holder that this state applies to
     * @param model the item model this style applies to
     */
    protected abstract void onApply(T viewHolder, S model);

    /**
     * Invoked, when a rule has been reverted.
     * Overwrite this method in order to reset the view properties.
     * @param viewHolder the view holder that this style applies to
     * @param model the item model this style applies to
     */
    protected abstract void onRevert(T viewHolder, S model);


    @Override
    public final void propertyChange(PropertyChangeEvent event)
    {
        Object source = event.getSource();

        // Changes are ignored until apply has stored a holder. Applicability is re-checked against
        // the last applied model.
        if (holder != null && isApplicable(holder, model))
        {
            // The event source is passed as the model and can differ from the stored model when
            // several models are watched. apply then re-runs onApply with the stored holder and
            // model.
            onModelChanged(holder, (S) source, event.getPropertyName(), event.getNewValue(),
                    event.getOldValue());
            apply(holder, model);
        }
    }

    /**
     * Applies this rule to to the given view holder and the corresponding item model.
     * @param viewHolder the view holder that this style applies to
     * @param model the item model this style applies to
     */
    public final void apply(T viewHolder, S model)
    {
        // Stored so later property changes and revert can reach the holder and model.
        this.model = model;
        this.holder = viewHolder;

        if (LogHelper.isEnabled(LogHelper.DEBUG))
        {
            LogHelper.log(this, LogHelper.DEBUG, "apply state rule - rule: {0}", this);
        }

        onApply(holder, this.model);
    }


    /**
     * Reverts this rule from the given view holder and the corresponding item model.
     * @param viewHolder the view holder that this style applies to
     * @param model the item model this style applies to
     */
    public final void revert(T viewHolder, S model)
    {
        if (LogHelper.isEnabled(LogHelper.DEBUG))
        {
            LogHelper.log(this, LogHelper.DEBUG, "revert state rule - rule: {0}", this);
        }

        // Works on the given holder and model, not on those stored by the last apply.
        onRevert(viewHolder, model);
    }


    /**
     * Returns the name of this UI style rule and the number of rules associated with it.
     * @return style rule name
     */
    @NonNull
    @Override
    public String toString()
    {
        return getClass().getName() + "(" + (when.size() + not.size()) + ")";
    }
}
