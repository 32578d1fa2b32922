package ch.srf.android.newsapp.web;

import ch.srf.android.component.web.handler.MailToUriActionHandler;
import ch.srf.android.core.util.StringResource;
import ch.srf.android.newsapp.R;

/**
 * {@link UriActionHandler} overrides mailto action handler to ask for email
 * service (chooser) dialog
 */
public class SupportMailUriActionHandler extends MailToUriActionHandler {

	/**
	 * Constructor
	 */
	public SupportMailUriActionHandler() {
		// Passes the chooser dialog title, mail subject and message body to the parent as string
		// resources, in that order.
		super(
				new StringResource(R.string.support_mail_dialog_title),
				new StringResource(R.string.support_mail_subject),
				new StringResource(R.string.support_mail_message));
	}
}
