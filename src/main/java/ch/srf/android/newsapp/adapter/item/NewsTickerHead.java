/*
 * An expandable headline row in a news ticker timeline shows a title, a date, a circle marker, a
 * connector line or spacer above it, and an arrow for the expanded state. All display values are
 * fixed in the constructor. bindView turns the flags into visibility, drawables and colours, and
 * reads isExpanded() from the expandable base so a rebind after a toggle updates the arrow and
 * background. Equality and hash combine the base class's result with the display fields but leave
 * out the uuid.
 */
package ch.srf.android.newsapp.adapter.item;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import ch.srf.android.core.activity.inflate.LayoutInflaterBuilder;
import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.adapter.fastadapter.ExpandCollapseController;

import com.mikepenz.fastadapter.expandable.items.AbstractExpandableItem;

import java.util.List;
import java.util.Objects;

public class NewsTickerHead extends AbstractExpandableItem<NewsTickerHead.ViewHolder>
        implements ExpandCollapseController.ExpandCollapseItem<NewsTickerHead.ViewHolder> {

    /**
     * The uuid is exposed only through its getter. It is not part of equals, hashCode or toString.
     */
    private final String uuid;

    /**
     * When true, the row shows a top spacer instead of the connector line above its marker.
     */
    private final boolean isOnFirstPosition;
    private final String titleText;
    private final String formattedDate;
    /**
     * Chooses the highlighted circle drawable and the red date colour over the plain ones.
     */
    private final boolean isHighlighted;

    public NewsTickerHead(String uuid, boolean isOnFirstPosition, String titleText, String formattedDate, boolean isHighlighted) {
        this.uuid = uuid;
        this.isOnFirstPosition = isOnFirstPosition;
        this.titleText = titleText;
        this.formattedDate = formattedDate;
        this.isHighlighted = isHighlighted;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.news_ticker_detail_headline_item;
    }

    public String getUuid() {
        return this.uuid;
    }

    public String getTitle() {
        return this.titleText;
    }

    @NonNull
    @Override
    public NewsTickerHead.ViewHolder getViewHolder(@NonNull View v) {
        return new ViewHolder(v);
    }

    @Override
    public int getType() {
        return R.id.view_type_news_ticker_head;
    }

    public String getFormattedDate() {
        return this.formattedDate;
    }

    @NonNull
    @Override
    public ViewHolder getViewHolder(@NonNull ViewGroup parent) {
        // Inflates with attachToRoot false, because RecyclerView adds the view to the parent
        // itself.
        return getViewHolder(LayoutInflaterBuilder.getDefault(parent.getContext()).build().inflate(getLayoutRes(), parent, false));
    }

    @Override
    public void bindView(@NonNull ViewHolder holder, @NonNull List<?> payloads) {
        super.bindView(holder, payloads);

        holder.title.setText(titleText);
        holder.date.setText(formattedDate);
        // Exactly one of lineTop and topSpace is visible after binding. The first row has a
        // spacer, and later rows have a line joining them to the marker above.
        if (isOnFirstPosition) {
            holder.lineTop.setVisibility(View.GONE);
            holder.topSpace.setVisibility(View.VISIBLE);
        } else {
            holder.lineTop.setVisibility(View.VISIBLE);
            holder.topSpace.setVisibility(View.GONE);
        }

        // Both branches set the circle and the date colour, so a recycled holder never keeps the
        // other row's highlight.
        if (isHighlighted) {
            holder.circle.setBackgroundResource(R.drawable.newsticker_circle_highlighted);
            holder.date.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.srfRed600));
        } else {
            holder.circle.setBackgroundResource(R.drawable.newsticker_circle);
            holder.date.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.newstickerBookmarkDate));
        }

        //rotate the arrow and adjust the background based on if the item is currently expanded or collapsed
        if (isExpanded()) {
            holder.arrow.setRotation(180f);
            holder.contentContainer.setBackgroundResource(R.color.newstickerItem);
            // The top shadow is shown only while the row is expanded on the tinted background and
            // is hidden again when collapsed.
            holder.topShadow.setVisibility(View.VISIBLE);
        } else {
            holder.arrow.setRotation(0f);
            holder.contentContainer.setBackgroundResource(R.color.white_100);
            holder.topShadow.setVisibility(View.GONE);
        }
    }

    @Override
    public void unbindView(@NonNull ViewHolder holder) {
        super.unbindView(holder);
        holder.title.setText(null);
        holder.date.setText(null);
        // Resets the line and spacer to the non-first layout. The circle, colours, rotation and
        // background are not reset because bindView sets them on every bind.
        holder.lineTop.setVisibility(View.VISIBLE);
        holder.topSpace.setVisibility(View.GONE);
        // Cancels any animation attached to the arrow so it does not go on running on a recycled
        // row.
        holder.arrow.clearAnimation();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The base class's equality must also hold. The booleans are boxed by Objects.equals and
        // compared by value.
        if (!super.equals(o)) return false;
        NewsTickerHead that = (NewsTickerHead) o;
        return Objects.equals(isOnFirstPosition, that.isOnFirstPosition) &&
                Objects.equals(isHighlighted, that.isHighlighted) &&
                Objects.equals(titleText, that.titleText) &&
                Objects.equals(formattedDate, that.formattedDate);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, plus the base hash, so equal heads get equal
        // hashes. The uuid is left out of both.
        return Objects.hash(super.hashCode(), isOnFirstPosition, titleText, formattedDate, isHighlighted);
    }

    @NonNull
    @Override
    public String toString() {
        return "NewsTickerHead{" +
                "isOnFirstPosition=" + isOnFirstPosition +
                ", titleText='" + titleText + '\'' +
                ", formattedDate='" + formattedDate + '\'' +
                ", isHighlighted=" + isHighlighted +
                '}';
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * The background of this container is switched between the expanded and collapsed colours
         * in bindView.
         */
        private View contentContainer;
        private TextView title;
        private TextView date;
        private ImageView arrow;
        private View lineTop;
        private View topShadow;
        private View topSpace;
        private View circle;

        ViewHolder(View v) {
            super(v);
            contentContainer = v.findViewById(R.id.news_ticker_headline_content_container);
            title = (TextView) v.findViewById(R.id.news_ticker_headline_title);
            date = (TextView) v.findViewById(R.id.news_ticker_headline_date);
            arrow = (ImageView) v.findViewById(R.id.news_ticker_headline_arrow);
            lineTop = v.findViewById(R.id.news_ticker_headline_line_top);
            topShadow = v.findViewById(R.id.news_ticker_headline_top_shadow);
            topSpace = v.findViewById(R.id.news_ticker_first_item_top_spacing);
            circle = v.findViewById(R.id.news_ticker_headline_circle);
        }
    }
}
