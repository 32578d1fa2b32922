package ch.srf.android.component.web.handler;

import android.content.Context;
import android.net.MailTo;
import android.net.Uri;

import androidx.annotation.Nullable;

import ch.srf.android.component.web.TypedUri;
import ch.srf.android.core.activity.Referrer;
import ch.srf.android.core.activity.command.SendMail;
import ch.srf.android.core.util.StringResource;

/**
 * Takes mailto: links and opens a mail to the link's address, with the given subject and a body
 * made from the message template (filled with the device information by SendMail). With a title
 * the mail apps are offered in a chooser under that title.
 */
public class MailToUriActionHandler extends AbstractUriActionHandler {

    private final StringResource title;
    private final StringResource subject;
    private final StringResource message;

    public MailToUriActionHandler(@Nullable StringResource title, @Nullable StringResource subject, @Nullable StringResource message) {
        this.title = title;
        this.subject = subject;
        this.message = message;
    }

    @Override
    public boolean canHandleUri(TypedUri typedUri, boolean isRedirect) {
        return typedUri.isMailTo();
    }

    @Override
    protected boolean onHandleUri(TypedUri typedUri, Context context, Referrer referrer) {
        // Only the address is taken from the link; subject and body come from the resources.
        final String to = MailTo.isMailTo(typedUri.toString()) ? MailTo.parse(typedUri.toString()).getTo() : null;
        final Uri address = to != null ? Uri.parse(MailTo.MAILTO_SCHEME + to) : typedUri.toUri();

        final SendMail sendMail = new SendMail()
                .address(address)
                .title(title)
                .subject(subject)
                .choosable(title != null);
        if (message != null) {
            sendMail.template(message);
        }
        return sendMail.refer(referrer).launch(context);
    }
}
