package ch.srf.android.shortcut.model;

/**
 * Time spent on one content under one event type, summed over its measured visits.
 */
public class SpentTime {

    private final String contentId;

    private final String eventType;

    private float spentTime;

    public SpentTime(String contentId, String eventType, float spentTime) {
        this.contentId = contentId;
        this.eventType = eventType;
        this.spentTime = spentTime;
    }

    public String getContentId() {
        return contentId;
    }

    public String getEventType() {
        return eventType;
    }

    public float getSpentTime() {
        return spentTime;
    }

    public void setSpentTime(float spentTime) {
        this.spentTime = spentTime;
    }

    @Override
    public String toString() {
        return "SpentTime{contentId=" + contentId + ", eventType=" + eventType + ", spentTime=" + spentTime + "}";
    }
}
