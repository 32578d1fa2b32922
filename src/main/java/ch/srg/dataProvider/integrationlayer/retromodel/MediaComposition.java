package ch.srg.dataProvider.integrationlayer.retromodel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The media data of a URN: the chapter it names (or holding the segment it names), the chapters
 * around it, and the episode, show and channel they belong to.
 */
public class MediaComposition {
    private String chapterUrn;
    private Episode episode;
    private Show show;
    private Channel channel;
    private List<Chapter> chapterList;
    private Map<String, String> analyticsData;

    /**
     * The URN of the main chapter.
     */
    public String getChapterUrn() {
        return chapterUrn;
    }

    @Nullable
    public Episode getEpisode() {
        return episode;
    }

    @Nullable
    public Show getShow() {
        return show;
    }

    @Nullable
    public Channel getChannel() {
        return channel;
    }

    @NonNull
    public List<Chapter> getChapterList() {
        return chapterList != null ? chapterList : Collections.<Chapter>emptyList();
    }

    public Map<String, String> getAnalyticsData() {
        return analyticsData;
    }

    /**
     * The chapter with the URN, or the chapter holding a segment with the URN; null if none.
     */
    @Nullable
    public Chapter findChapter(@Nullable String urn) {
        if (urn == null) {
            return null;
        }
        for (Chapter chapter : getChapterList()) {
            if (urn.equals(chapter.getUrn())) {
                return chapter;
            }
        }
        for (Chapter chapter : getChapterList()) {
            if (chapter.findSegment(urn) != null) {
                return chapter;
            }
        }
        return null;
    }

    /**
     * The chapter of {@link #getChapterUrn()}; the first chapter if the list lacks it.
     */
    public Chapter findMainChapter() {
        Chapter chapter = findChapter(chapterUrn);
        if (chapter == null && !getChapterList().isEmpty()) {
            chapter = getChapterList().get(0);
        }
        return chapter;
    }
}
