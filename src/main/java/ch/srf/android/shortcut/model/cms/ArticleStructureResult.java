package ch.srf.android.shortcut.model.cms;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * CMS answer for the structure of an article: the rubrics it is assigned to, the main one first.
 */
public class ArticleStructureResult {

    @SerializedName("rubrics")
    private List<Rubric> rubrics;

    public List<Rubric> getRubrics() {
        return rubrics;
    }
}
