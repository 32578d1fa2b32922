/*
 * Medium article teaser that supplies only its own view type id and layout, and inherits all
 * binding from AbstractArticleTeaser.
 */
package ch.srf.android.newsapp.adapter.item;

import ch.srf.android.newsapp.R;

public class ArticleTeaserM extends AbstractArticleTeaser {

	@Override
	public int getType() {
		return R.id.view_type_article_teaser_m;
	}

	@Override
	public int getLayoutRes() {
		return R.layout._news_teaser_m;
	}
}
