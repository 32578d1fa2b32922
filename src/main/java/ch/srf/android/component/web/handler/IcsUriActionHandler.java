package ch.srf.android.component.web.handler;

import android.content.Context;

import ch.srf.android.component.web.TypedUri;
import ch.srf.android.core.activity.Referrer;
import ch.srf.android.core.activity.command.InsertIcsEvent;

/**
 * Takes calendar (.ics) links: the file is fetched from the link and its first event is offered to
 * the calendar app, instead of loading the file in the web view.
 */
public class IcsUriActionHandler extends AbstractUriActionHandler {

    @Override
    public boolean canHandleUri(TypedUri typedUri, boolean isRedirect) {
        return typedUri.isWww() && typedUri.isIcs();
    }

    @Override
    protected boolean onHandleUri(TypedUri typedUri, Context context, Referrer referrer) {
        return new InsertIcsEvent(typedUri.toString()).refer(referrer).launch(context);
    }
}
