/*
 * Holds the site and container ids that the TagCommander delegate passes to the TagCommander
 * constructor.
 */
package ch.srg.analytics.tagcommander;

public final class TagCommanderConfig {
    private int siteId;
    private int containerId;


    public TagCommanderConfig(int siteId, int containerId) {
        this.siteId = siteId;
        this.containerId = containerId;
    }

    public int getSiteId() {
        return siteId;
    }

    public int getContainerId() {
        return containerId;
    }
}
