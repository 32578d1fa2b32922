package ch.srf.android.eco.api;

import ch.srf.android.shortcut.model.cms.ArticleStructureResult;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * CMS web service, used through {@link SrfRestApi} against the CMS host of the current environment.
 */
public interface SrfCmsResource {

	/**
	 * The structure of an article: the rubrics it is assigned to, its main rubric first.
	 */
	@GET("webservice/cms/article/{articleId}/structure")
	Call<ArticleStructureResult> getArticleStructure(@Path("articleId") String articleId);
}
