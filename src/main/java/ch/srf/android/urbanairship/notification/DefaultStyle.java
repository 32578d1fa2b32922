package ch.srf.android.urbanairship.notification;

/**
 * The plain notification: title and one line of text. Used for pushes that ask for no other
 * style.
 */
public class DefaultStyle extends AbstractStyle {
}
