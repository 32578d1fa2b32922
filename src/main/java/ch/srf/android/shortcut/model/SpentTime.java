/*
 * Holds one content's id, display name and summed time; the id and name are fixed at construction,
 * while the time can be replaced later through setSpentTime.
 */
package ch.srf.android.shortcut.model;

/**
 * Time spent on one content, summed over its measured visits.
 */
public class SpentTime {

    private final String contentId;

    private final String name;

    /**
     * Not final, unlike the other fields: setSpentTime overwrites it and toString prints its
     * current value.
     */
    private float spentTime;

    public SpentTime(String contentId, String name, float spentTime) {
        this.contentId = contentId;
        this.name = name;
        this.spentTime = spentTime;
    }

    public String getContentId() {
        return contentId;
    }

    public String getName() {
        return name;
    }

    public float getSpentTime() {
        return spentTime;
    }

    public void setSpentTime(float spentTime) {
        this.spentTime = spentTime;
    }

    @Override
    public String toString() {
        return "SpentTime{contentId=" + contentId + ", name=" + name + ", spentTime=" + spentTime + "}";
    }
}
