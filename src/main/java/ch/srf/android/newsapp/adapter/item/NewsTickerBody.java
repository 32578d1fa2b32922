/*
 * An expandable list row shows the body of a news ticker entry and a link that opens one fixed web
 * address in the browser. The text is stored as HTML and turned into trimmed plain text each time
 * the row is bound. Unbinding clears the text and the click listener so a recycled holder keeps
 * neither. Equality and hash depend only on the text.
 */
package ch.srf.android.newsapp.adapter.item;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ch.srf.android.core.activity.command.OpenBrowser;
import ch.srf.android.core.activity.inflate.LayoutInflaterBuilder;
import ch.srf.android.core.util.Compat;
import ch.srf.android.core.util.ContextUtil;
import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.adapter.fastadapter.ExpandCollapseController;

import com.mikepenz.fastadapter.expandable.items.AbstractExpandableItem;

import java.util.List;
import java.util.Objects;

public class NewsTickerBody extends AbstractExpandableItem<NewsTickerBody.ViewHolder>
        implements ExpandCollapseController.ExpandCollapseItem<NewsTickerBody.ViewHolder> {

    private final String text;

    public NewsTickerBody(String text) {
        this.text = text;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.news_ticker_detail_body_item;
    }

    @NonNull
    @Override
    public NewsTickerBody.ViewHolder getViewHolder(@NonNull View v) {
        return new ViewHolder(v);
    }

    @Override
    public int getType() {
        return R.id.view_type_news_ticker_body;
    }

    @NonNull
    @Override
    public ViewHolder getViewHolder(@NonNull ViewGroup parent) {
        // Inflates against the parent for correct layout params but with attachToRoot false,
        // because RecyclerView attaches item views itself.
        return getViewHolder(LayoutInflaterBuilder.getDefault(parent.getContext()).build().inflate(getLayoutRes(), parent, false));
    }

    @Override
    public void bindView(@NonNull ViewHolder holder, @NonNull List<?> payloads) {
        super.bindView(holder, payloads);
        Context context = holder.itemView.getContext();
        // The same address is put into the visible link text and opened on click, so the two
        // always match.
        String web = "https://www.broadcaster.example/play/radio/news?ref=app.newsticker";

        // fromHtml parses the markup, toString drops the styling, and trim removes whitespace left
        // at either end after conversion.
        String cleanText = Compat.fromHtml(text).toString().trim();
        holder.content.setText(cleanText);
        // The link string is a resource template with the address filled in, then parsed as HTML
        // so markup in the template is rendered.
        holder.link.setText(
                Compat.fromHtml(ContextUtil.getResourceHelper(context)
                        .getString(R.string.news_ticker_detail_link_template, web)));
        holder.link.setOnClickListener(v -> new OpenBrowser(web).launch(v.getContext()));
    }

    @Override
    public void unbindView(@NonNull ViewHolder holder) {
        super.unbindView(holder);
        holder.content.setText(null);
        // The link text is not cleared here because bindView sets it again on every bind.
        holder.link.setOnClickListener(null);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NewsTickerBody that = (NewsTickerBody) o;
        return Objects.equals(text, that.text);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text);
    }

    @NonNull
    @Override
    public String toString() {
        return "NewsTickerBody{" +
                "text='" + text + '\'' +
                '}';
    }

    /**
     * Looks up both text views once per inflated view so each bind can reuse them.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView content;
        private TextView link;

        ViewHolder(View v) {
            super(v);
            content = (TextView) v.findViewById(R.id.news_ticker_body_content);
            link = (TextView) v.findViewById(R.id.news_ticker_body_link);
        }
    }
}
