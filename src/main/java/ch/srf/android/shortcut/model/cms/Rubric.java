package ch.srf.android.shortcut.model.cms;

import com.google.gson.annotations.SerializedName;

/**
 * A rubric of the CMS: a landing page that groups articles.
 */
public class Rubric {

    @SerializedName("id")
    private String contentId;

    @SerializedName("name")
    private String name;

    public String getContentId() {
        return contentId;
    }

    public String getName() {
        return name;
    }
}
