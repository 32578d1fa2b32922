package ch.srg.dataProvider.integrationlayer.retromodel;

/**
 * The TV or radio channel a media was broadcast on, with its current program for live streams.
 */
public class Channel {
    private String id;
    private String title;
    private String imageUrl;
    private Program now;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * The program on air, or null when unknown.
     */
    public Program getNow() {
        return now;
    }
}
