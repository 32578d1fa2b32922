/*
 * An action that launches a text share built from a bound Shareable model. The share command is
 * rebuilt only when the model changes, using the title, template and subject resources configured
 * at that time. Those setters must therefore be called before bind to take effect. The action is
 * enabled only while a non-null model is bound.
 */
package ch.srf.android.core.action.impl;

import android.content.Context;

import androidx.annotation.StringRes;

import ch.srf.android.core.action.AbstractActionAdapter;
import ch.srf.android.core.activity.command.TextShare;

public class ShareAdapter extends AbstractActionAdapter<ShareAdapter.Shareable, Object> {

    private Context context;

    @StringRes
    private int title;
    @StringRes
    private int template;
    @StringRes
    private int subject;

    private TextShare textShare;

    public ShareAdapter title(@StringRes int title) {
        this.title = title;
        return this;
    }

    public ShareAdapter subject(@StringRes int subject) {
        this.subject = subject;
        return this;
    }

    public ShareAdapter template(@StringRes int template) {
        this.template = template;
        return this;
    }

    public ShareAdapter(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public boolean isEnabled() {
        // False before the first bind and after binding null.
        return textShare != null;
    }

    @Override
    public void run() {
        // The click handler and ActionManager.callAction check isEnabled before calling run.
        textShare
                .toFront()
                .defaultAnim()
                .launch(getContext());
    }

    @Override
    protected void onModelChanged(Shareable model, Shareable previousModel) {
        if (model == null) {
            textShare = null;
        } else {
            textShare = new TextShare()
                    .asEvent(model.getEventName())
                    .withTitle(title)
                    .withText(template, model.getTemplateArgs());
            // A subject resource of 0 means none is configured, so the model title is used alone
            // as the subject. Otherwise, both the resource and the title are passed.
            if (this.subject != 0) {
                textShare.withSubject(subject, model.getTitle());
            } else {
                textShare.withSubject(model.getTitle());
            }
        }
    }

    public interface Shareable {

        String getEventName();

        Object[] getTemplateArgs();

        String getTitle();

    }

}
