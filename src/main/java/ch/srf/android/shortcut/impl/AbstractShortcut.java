/*
 * Base for shortcuts driven by a rule. It holds the rule and derives the shortcut id from the
 * concrete class.
 */
package ch.srf.android.shortcut.impl;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import ch.srf.android.shortcut.Rule;
import ch.srf.android.shortcut.Shortcut;

@RequiresApi(api = Build.VERSION_CODES.N_MR1)
public abstract class AbstractShortcut<T> implements Shortcut<T> {

    protected Rule<T> rule;

    public AbstractShortcut(Rule<T> rule) {
        this.rule = rule;
    }

    @Override
    @NonNull
    public Rule<T> getRule() {
        return rule;
    }

    @Override
    @NonNull
    public String getId() {
        // The id depends only on the class name's hash, so every instance of one subclass shares
        // one id. A negative hash gives a form like "shortcut--123".
        return "shortcut-" + getClass().getName().hashCode();
    }

}
