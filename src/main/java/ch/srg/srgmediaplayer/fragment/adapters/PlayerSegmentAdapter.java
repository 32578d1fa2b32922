/*
 * Shows a filtered list of media segments in a RecyclerView, each row with a thumbnail, title and
 * description, a time or status label, blocking state and a progress bar, and highlights the row
 * that matches the playback position. Segments enter through filterSegmentList. It keeps only
 * displayable segments that fall inside the controller's player timeline and resets the highlight.
 * While a media player is connected, a Runnable on the adapter's Handler polls the position every
 * 250 ms, or uses the scrub position while the user drags. It then recomputes the current index
 * and rebinds rows. Registered SegmentListeners receive highlight changes and row clicks. A
 * controller must be set, because without one isSegmentDisplayable rejects every segment.
 */
package ch.srg.srgmediaplayer.fragment.adapters;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import ch.srg.dataProvider.integrationlayer.model.BlockingReason;
import ch.srg.mediaplayer.SRGMediaPlayerController;
import ch.srg.mediaplayer.segment.model.Mark;
import ch.srg.mediaplayer.segment.model.MediaPlayerTimeLine;
import ch.srg.mediaplayer.segment.model.Segment;
import ch.srg.mediaplayer.segment.model.SegmentList;
import ch.srg.srgmediaplayer.fragment.R;
import ch.srg.srgmediaplayer.fragment.SRGLetterboxController;
import ch.srg.srgmediaplayer.fragment.utils.DateFormatter;
import ch.srg.srgmediaplayer.fragment.utils.LetterBoxUrlDecorator;
import ch.srg.srgmediaplayer.fragment.utils.SRGLetterboxDependencies;
import ch.srg.srgmediaplayer.fragment.utils.TextViewUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.Date;

public class PlayerSegmentAdapter extends RecyclerView.Adapter<PlayerSegmentAdapter.SegmentViewHolder> implements SRGLetterboxController.Listener {


    /**
     * Looks up each child view once by id. It also holds the segment bound to the row, which the
     * click handler reads, and the last thumbnail URL loaded, so rebinding can skip an unchanged
     * image.
     */
    static class SegmentViewHolder extends RecyclerView.ViewHolder {

        private ImageView thumbnail;
        private ProgressBar progressBar;
        private TextView duration;
        private View flag360;
        private ImageView blockReason;
        private TextView liveIndicator;
        private TextView title;
        private View darkOverlay;
        private Segment segment;
        /**
         * Null until the first bind, so the first bind of each holder always starts an image load.
         */
        public String currentThumbnailUrl;

        public SegmentViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.item_segment_thumbnail);
            progressBar = itemView.findViewById(R.id.item_segment_progress);
            duration = itemView.findViewById(R.id.item_segment_duration);
            flag360 = itemView.findViewById(R.id.item_segment_360);
            blockReason = itemView.findViewById(R.id.item_segment_blockReason);
            liveIndicator = itemView.findViewById(R.id.item_segment_live);
            title = itemView.findViewById(R.id.item_segment_title);
            darkOverlay = itemView.findViewById(R.id.item_segment_darkener);
        }

        /**
         * A null or empty text hides the label. Otherwise the text is set only if it differs, the
         * label is shown, and iconRes is placed as a left drawable, where 0 means no icon.
         */
        void setDuration(CharSequence text, @DrawableRes int iconRes) {
            if (TextUtils.isEmpty(text)) {
                duration.setVisibility(View.GONE);
            } else {
                TextViewUtils.setTextIfNotEqual(duration, text);
                duration.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
                duration.setVisibility(View.VISIBLE);
            }
        }

        void setDuration(CharSequence text) {
            setDuration(text, 0);
        }
    }


    /**
     * Notified in registration order; adding the same listener twice makes it receive each
     * callback twice.
     */
    private final ArrayList<SegmentListener> segmentListeners = new ArrayList<>();

    private final LetterBoxUrlDecorator urlDecorator;
    @Nullable
    private SRGLetterboxController letterboxController;
    @NonNull
    private SegmentList segments = new SegmentList();
    private int placeHolderResource = R.drawable.player_placeholder;
    /**
     * -1 means the size has not yet been read from resources; onCreateViewHolder fills both on its
     * first call.
     */
    private int viewWidth = -1;
    private int viewHeight = -1;
    /**
     * Position of the highlighted row, or -1 when no row matches; -1 also forces
     * notifyProgressSegments to recompute the index.
     */
    private int currentSegmentIndex;

    private Handler handler = new Handler();
    /**
     * Last position handled by notifyProgressSegments(long); onBindViewHolder reads it to fill the
     * progress bars.
     */
    private long currentTime;
    private boolean isUserChangingProgress = false;
    /**
     * -1 means no scrub position has been reported since scrubbing was last toggled.
     */
    private long userProgress = -1;
    /**
     * URN seen when the index was last computed; a different URN forces a recompute even if the
     * time is unchanged.
     */
    private String currentUrn;
    private DateFormatter formatterHHmm;
    private DateFormatter formatterDuration;
    /**
     * When non-null, used instead of the first segment's own image URL for row 0.
     */
    private String firstImage;
    /**
     * Reschedules itself after each poll, so it runs every 250 ms until onMediaPlayerDisconnected
     * removes it.
     */
    private Runnable periodicUpdate = new Runnable() {
        @Override
        public void run() {
            notifyProgressSegments();
            handler.postDelayed(this, 250);
        }
    };
    private RequestOptions options;

    /**
     * Stable ids let RecyclerView keep rows matched across notifyDataSetChanged calls. Glide shows
     * the placeholder while loading and on error, without animation and center-cropped.
     */
    public PlayerSegmentAdapter() {
        setHasStableIds(true);
        options = new RequestOptions()
                .error(placeHolderResource).placeholder(R.drawable.player_placeholder)
                .dontAnimate()
                .centerCrop();
        urlDecorator = SRGLetterboxDependencies.getInstance().getUrlDecorator();
    }

    @Override
    public SegmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_segment, parent, false);
        // The formatters and sizes are created lazily here because they need the parent's Context.
        if (formatterHHmm == null) {
            formatterHHmm = new DateFormatter(parent.getContext(), 8);
        }
        if (formatterDuration == null) {
            formatterDuration = new DateFormatter(parent.getContext(), 6);
        }
        // The row height is fixed to the text height plus the image height, read once and reused
        // for every row.
        if (viewWidth == -1 || viewHeight == -1) {
            viewWidth = (int) parent.getContext().getResources().getDimension(R.dimen.segment_image_width);
            viewHeight = (int) parent.getContext().getResources().getDimension(R.dimen.segment_item_text_height);
            viewHeight += (int) parent.getContext().getResources().getDimension(R.dimen.segment_item_image_height);
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = viewHeight;
        view.setLayoutParams(params);
        return new SegmentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SegmentViewHolder holder, int position) {
        // The listener is set again on each bind and reads holder.segment at click time, so a
        // recycled row reports its current segment.
        holder.itemView.setOnClickListener((v -> notifySegmentClicked(holder)));
        Segment segment = segments.get(position);
        Segment currentSegment = null;
        boolean isCurrentLiveChapters = false;
        // currentSegment is the player's own segment with this row's identifier. The row counts as
        // the current live chapter only if that segment is live and is also the segment the player
        // finds at the timeline position for the present time minus one.
        if (letterboxController != null && letterboxController.getMediaPlayerController() != null) {
            Date currentDate = new Date();
            SegmentList playerSegments = letterboxController.getMediaPlayerController().getSegments();
            currentSegment = playerSegments.findSegmentById(segment.getIdentifier());
            Segment currentPlayerSegment = playerSegments.findSegmentAtPosition(letterboxController.getPlayerTimeLine().getPosition(currentDate.getTime()) - 1);
            isCurrentLiveChapters = currentSegment != null && segment.isLive() && currentSegment.equals(currentPlayerSegment);
        }

        String url;
        // Row 0 takes firstImage when one is set; every other row uses its segment's image.
        if (position == 0 && firstImage != null) {
            url = firstImage;
        } else {
            url = segment.getImageUrl();
        }

        // Skipping an unchanged URL avoids restarting the Glide load on each 250 ms rebind.
        if (!TextUtils.equals(holder.currentThumbnailUrl, url)) {
            Glide.with(holder.thumbnail.getContext()).load(urlDecorator.getUrl(url, 0))
                    .apply(options)
                    .into(holder.thumbnail);
            holder.currentThumbnailUrl = url;
        }

        // The title goes on its own line above the description; the newline is added only when
        // there is a title, and with neither the text is empty.
        StringBuilder stringBuilder = new StringBuilder();
        String title = segment.getTitle();
        if (title != null) {
            stringBuilder.append(title).append("\n");
        }
        String description = segment.getDescription();
        if (description != null) {
            stringBuilder.append(description);
        }
        holder.title.setText(stringBuilder.toString());

        String blockingReason = segment.getBlockingReason();

        boolean contentEnded = BlockingReason.isEndDate(blockingReason);
        boolean contentNotStarted = BlockingReason.isStartDate(blockingReason);
        boolean contentAvailable = BlockingReason.isNotBlocked(blockingReason);

        // Label priority: the current live chapter shows none. Available content shows the mark-in
        // clock time with an icon, else a non-zero duration, else nothing. Expired and
        // not-yet-started content show a message, and any other blocking reason hides the label.
        if (isCurrentLiveChapters) {
            holder.duration.setVisibility(View.GONE);
        } else if (contentAvailable) {
            // Display only for media not in blocked time range
            Mark markIn = segment.getMarkIn();
            long segmentDuration = segment.getDuration();
            if (markIn != null && markIn.getDate() != null) {
                holder.setDuration(formatterHHmm.format(markIn.getDate().getTime()), R.drawable.ic_horloge);
            } else if (segmentDuration != 0) {
                holder.setDuration(formatterDuration.format(segmentDuration));
            } else {
                holder.duration.setVisibility(View.GONE);
            }
        } else if (contentEnded) {
            holder.setDuration(holder.itemView.getResources().getString(R.string.CONTENT_EXPIRED));
        } else if (contentNotStarted) {
            holder.setDuration(holder.itemView.getResources().getString(R.string.PLAYBACK_BEGIN_SOON));
        } else {
            holder.duration.setVisibility(View.GONE);
        }

        // The live badge needs both the current live chapter and content that is not blocked.
        holder.liveIndicator.setVisibility(isCurrentLiveChapters && contentAvailable ? View.VISIBLE : View.GONE);

        // The highlight follows the index computed in notifyProgressSegments, not the player
        // lookup above.
        boolean isCurrentChapter = currentSegmentIndex == position;

        // Positions are divided by 1000 and the progress is clamped to the range 0..max. For
        // example, with mark-in 60000, mark-out 180000 and a current time of 90000, max is 120 and
        // progress is 30. A time before mark-in shows 0. INVISIBLE keeps the bar's space when no
        // player segment matches.
        if (currentSegment != null) {
            int progression = (int) ((getCurrentTime() - currentSegment.getMarkIn().getPosition()) / 1000);
            int duration = (int) ((currentSegment.getMarkOut().getPosition() - currentSegment.getMarkIn().getPosition()) / 1000);
            holder.progressBar.setMax(duration);
            holder.progressBar.setProgress(Math.min(duration, Math.max(0, progression)));
            holder.progressBar.setVisibility(letterboxController.getMediaPlayerController().getSegments().contains(currentSegment)
                    ? View.VISIBLE : View.GONE);
        } else {
            holder.progressBar.setVisibility(View.INVISIBLE);
        }
        if (isCurrentChapter) {
            holder.title.setBackgroundResource(R.color.segment_item_background);
        } else {
            holder.title.setBackgroundResource(R.color.transparent);
        }

        // Stored for notifySegmentClicked, which runs later on a click.
        holder.segment = segment;
        holder.darkOverlay.setVisibility(segment.isBlocked() ? View.VISIBLE : View.GONE);
        holder.flag360.setVisibility(segment.is360() ? View.VISIBLE : View.GONE);
        holder.blockReason.setImageResource(SRGLetterboxController.getBlockReasonDrawable(segment.getBlockingReason()));

        // Screen readers announce the segment title through the ACCESSIBILITY_SEGMENT string.
        String accessibilityText = holder.itemView.getResources().getString(R.string.ACCESSIBILITY_SEGMENT, segment.getTitle());
        holder.itemView.setContentDescription(accessibilityText);
    }

    /**
     * Clearing userProgress on either toggle stops a previous drag's position from being reused.
     * Until setUserProgress is called, polling passes -1.
     */
    public void setUserChangingProgress(boolean userChangingProgress) {
        isUserChangingProgress = userChangingProgress;
        userProgress = -1;
    }

    /**
     * Updates the highlight right away instead of waiting for the next 250 ms poll.
     */
    public void setUserProgress(long time) {
        userProgress = time;
        notifyProgressSegments(time);
    }

    /**
     * Moves listener registration from the old controller to the new one. It then refilters the
     * current list, because displayability depends on the controller's timeline; a null controller
     * empties the list.
     */
    public void setLetterboxController(@Nullable SRGLetterboxController controller) {
        if (letterboxController != null) {
            letterboxController.unregisterListener(this);
        }
        this.letterboxController = controller;
        if (letterboxController != null) {
            letterboxController.registerListener(this);
        }
        filterSegmentList(segments);
    }

    @Override
    public void onMediaPlayerConnected(@NonNull SRGLetterboxController letterboxController, @NonNull SRGMediaPlayerController controller) {
        handler.removeCallbacks(periodicUpdate);
        handler.post(periodicUpdate);
    }

    @Override
    public void onMediaPlayerDisconnected(@NonNull SRGLetterboxController letterboxController, @NonNull SRGMediaPlayerController controller) {
        handler.removeCallbacks(periodicUpdate);
    }


    public void addSegmentListener(SegmentListener l) {
        segmentListeners.add(l);
    }

    public void removeSegmentListener(SegmentListener l) {
        segmentListeners.remove(l);
    }

    /**
     * Segments without a mark-in date are kept. Dated ones must fall in [start, start + duration);
     * for example, a start of 1000 and a duration of 500 keep 1000..1499 and drop 1500.
     */
    private boolean isSegmentDisplayable(Segment segment) {
        if (segment.isDisplayable() && letterboxController != null) {
            MediaPlayerTimeLine playerTimeLine = letterboxController.getPlayerTimeLine();
            if (segment.getMarkIn().getDate() != null) {
                long segmentTime = segment.getMarkIn().getDate().getTime();
                return segmentTime >= playerTimeLine.getStartTimeMs() && segmentTime < playerTimeLine.getStartTimeMs() + playerTimeLine.getDurationMs();
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when the visible list changed; null input yields an empty list. The index
     * is reset to -1 so the following notifyProgressSegments recomputes it before the full
     * refresh.
     */
    public boolean filterSegmentList(@Nullable SegmentList remoteSegments) {
        SegmentList newList = new SegmentList();

        if (remoteSegments != null) {
            for (Segment segment : remoteSegments) {
                if (isSegmentDisplayable(segment)) {
                    newList.add(segment);
                }
            }
        }

        if (!newList.equals(segments)) {
            segments.clear();
            segments.addAll(newList);
            this.currentSegmentIndex = -1;
            notifyProgressSegments();
            notifyDataSetChanged();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids derive from the identifier's hash, so a segment keeps its id when its position
        // changes.
        return segments.get(position).getIdentifier().hashCode();
    }

    @Override
    public int getItemCount() {
        return segments.size();
    }

    public int getCurrentSegmentIndex() {
        return currentSegmentIndex;
    }

    private long getCurrentTime() {
        return currentTime;
    }


    /**
     * While the user is scrubbing, the scrub position replaces the player position. Without a
     * connected player nothing happens.
     */
    private void notifyProgressSegments() {
        if (letterboxController != null && letterboxController.getMediaPlayerController() != null) {
            long currentTime = isUserChangingProgress ? userProgress : letterboxController.getMediaPlayerController().getMediaPosition();
            notifyProgressSegments(currentTime);
        }
    }

    /**
     * Work runs only when the index is unknown, the time moved, or the URN changed. The same index
     * with a new time rebinds just that row for its progress; a new index rebinds all rows and
     * tells listeners. The rebind happens on a later layout pass, after this.currentTime is
     * assigned below.
     */
    private void notifyProgressSegments(long currentTime) {
        if (letterboxController != null && (currentSegmentIndex == -1
                || currentTime != this.currentTime
                || !TextUtils.equals(currentUrn, letterboxController.getUrn()))) {
            int newSegmentIndex = calculateIndex(currentTime);
            if (currentSegmentIndex == newSegmentIndex) {
                if (this.currentTime != currentTime) {
                    notifyItemChanged(currentSegmentIndex);
                }
            } else {
                currentSegmentIndex = newSegmentIndex;
                notifyDataSetChanged();
                notifySegmentHighlightChanged();
            }
            this.currentTime = currentTime;
            currentUrn = letterboxController.getUrn();
        }
    }

    /**
     * Maps the time to the controller's segment, then to the row with the same identifier. If none
     * matches, it falls back to a row whose identifier equals the URN.
     */
    private int calculateIndex(long currentTime) {
        Segment currentSegment = letterboxController != null ? letterboxController.getSegment(currentTime) : null;
        Segment segment = null;
        if (currentSegment != null) {
            segment = segments.findSegmentById(currentSegment.getIdentifier());
        }
        int index = segments.indexOf(segment);
        if (index == -1) {
            index = calculateIndexForChapter();
        }
        return index;
    }

    /**
     * Returns the first row whose identifier equals the controller's URN, or -1.
     */
    private int calculateIndexForChapter() {
        String currentUrn = letterboxController != null ? letterboxController.getUrn() : null;
        int index = -1;
        for (int i = 0; i < segments.size(); ++i) {
            if (TextUtils.equals(segments.get(i).getIdentifier(), currentUrn)) {
                index = i;
                break;
            }
        }
        return index;
    }


    /**
     * Listeners receive null when no row is highlighted.
     */
    private void notifySegmentHighlightChanged() {
        for (SegmentListener sl : segmentListeners) {
            sl.onSegmentHighlighted(currentSegmentIndex >= 0 ? segments.get(currentSegmentIndex) : null);
        }
    }

    /**
     * Each listener receives the clicked row's view and the segment last bound to it.
     */
    private void notifySegmentClicked(SegmentViewHolder holder) {
        Log.i("DefaultSegmentAdapter", "OnClick :" + holder.getAdapterPosition());
        for (SegmentListener sl : segmentListeners) {
            sl.onSegmentClick(holder.itemView, holder.segment);
        }
    }
}
