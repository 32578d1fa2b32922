package ch.srg.dataProvider.integrationlayer.retromodel;

/**
 * The broadcast (episode of a show) a media belongs to.
 */
public class Episode {
    private String title;

    public String getTitle() {
        return title;
    }
}
