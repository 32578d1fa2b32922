/*
 * Holds the content id, type and title of a content description, any of which may be null, in
 * final fields, and gives it value equality: two instances with the same class and the same three
 * fields are equal and hash alike.
 */
package ch.srf.android.analytics.content;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

public class ContentDescriptionImpl implements ContentDescription {

    private final String contentId;
    private final String contentType;
    private final String title;

    public ContentDescriptionImpl(@Nullable String contentId, @Nullable String contentType, @Nullable String title) {
        this.contentId = contentId;
        this.contentType = contentType;
        this.title = title;
    }

    @Nullable
    @Override
    public String getContentId() {
        return contentId;
    }

    @Nullable
    @Override
    public String getContentType() {
        return contentType;
    }

    @Nullable
    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public boolean equals(Object obj) {
        // The exact class is compared, so an instance of a subclass never equals one of this
        // class, even with the same fields.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        ContentDescriptionImpl other = (ContentDescriptionImpl) obj;
        // Objects.equals counts two nulls as equal, so descriptions that both lack an id still
        // match.
        return Objects.equals(contentId, other.contentId)
                && Objects.equals(contentType, other.contentType)
                && Objects.equals(title, other.title);
    }

    @Override
    public int hashCode() {
        return Objects.hash(contentId, contentType, title);
    }

    @NonNull
    @Override
    public String toString() {
        return getClass().getSimpleName() + "[contentId: " + contentId + ", contentType: " + contentType + ", title: " + title + "]";
    }
}
