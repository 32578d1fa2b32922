package ch.srg.dataProvider.integrationlayer.retromodel;

import java.util.Date;

/**
 * The broadcast (episode of a show) a media belongs to.
 */
public class Episode {
    private String id;
    private String title;
    private String lead;
    private String imageUrl;
    private Date publishedDate;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getLead() {
        return lead;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Date getPublishedDate() {
        return publishedDate;
    }
}
