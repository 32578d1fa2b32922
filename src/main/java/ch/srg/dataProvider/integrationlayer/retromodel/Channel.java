package ch.srg.dataProvider.integrationlayer.retromodel;

/**
 * The TV or radio channel a media was broadcast on, with its current program for live streams.
 */
public class Channel {
    private String title;
    private Program now;

    public String getTitle() {
        return title;
    }

    /**
     * The program on air, or null when unknown.
     */
    public Program getNow() {
        return now;
    }
}
