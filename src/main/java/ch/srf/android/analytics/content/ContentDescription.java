package ch.srf.android.analytics.content;

import androidx.annotation.Nullable;

/**
 * What an analytics event is about: a content id, a content type and a title. A description
 * without content type describes no screen.
 */
public interface ContentDescription {

    @Nullable
    String getContentId();

    @Nullable
    String getContentType();

    @Nullable
    String getTitle();

}
