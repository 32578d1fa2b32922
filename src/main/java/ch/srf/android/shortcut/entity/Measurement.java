/*
 * Stores one content visit as an ORMLite row with content id, name, content and event types,
 * creation time and an enter/leave type. A LEAVE row points to its ENTER row through the parent
 * column, and the database drops it when that row is deleted. Equality and hashing look only at
 * the four content fields and ignore time, type and parent. So an ENTER row and its LEAVE copy
 * compare equal.
 */
package ch.srf.android.shortcut.entity;

import ch.srf.android.core.entity.Entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.util.Date;
import java.util.Objects;

// each measurement is linked to a quick action
public class Measurement extends Entity {

    /**
     * ORMLite's ENUM_INTEGER persists ordinal(), which here matches value (NONE 0, ENTER 1, LEAVE
     * 2). Reordering constants changes how stored rows read back.
     */
    public enum Type {
        NONE(0),
        ENTER(1),
        LEAVE(2);
        private int value;

        Type(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The unique content identifier
     */
    @DatabaseField(canBeNull = false)
    private String contentId;

    /**
     * The name to be used in the measurement
     */
    @DatabaseField(canBeNull = false)
    private String name;

    /**
     * The content type to be used in the measurement
     */
    @DatabaseField(canBeNull = false)
    private String contentType;

    /**
     * The event type is the page type when the event was measured
     */
    @DatabaseField()
    private String eventType;

    /**
     * The creation time, stored as long
     */
    @DatabaseField(canBeNull = false, dataType = DataType.DATE_LONG)
    private Date createdAt;

    /**
     * Indexed so queries filtering on ENTER or LEAVE can use the index.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.ENUM_INTEGER, index = true)
    private Type type;

    /**
     * Only the parent's id is stored in m_id. unique allows at most one child row per parent, and
     * the cascade removes a LEAVE row together with its parent.
     */
    @DatabaseField(columnName = "m_id", foreign = true, unique = true, columnDefinition = "LONG CONSTRAINT m_id REFERENCES measurement(id) ON DELETE CASCADE")
    private Measurement parent;

    /**
     * ORMLite needs this no-argument constructor to create instances when reading rows.
     */
    public Measurement() {
    }

    /**
     * Create measurement
     * @param contentId
     * @param name
     * @param contentType
     * @param eventType
     * @param type
     */
    public Measurement(String contentId, String name, String contentType,
                       String eventType, Type type) {
        this.createdAt = new Date();
        this.contentId = contentId;
        this.name = name;
        this.contentType = contentType;
        this.eventType = eventType;
        this.type = type;
    }

    /**
     * Copy measurement
     * @param parent
     * @param type
     */
    public Measurement(Measurement parent, Type type) {
        // The four content fields are copied, but createdAt gets the current time. The parent must
        // already be saved so its id can be written; ShortcutMeasurer saves it in measure() first.
        this.contentId = parent.getContentId();
        this.name = parent.getName();
        this.contentType = parent.getContentType();
        this.eventType = parent.getEventType();
        this.createdAt = new Date();
        this.type = type;
        this.parent = parent;
    }

    public String getContentId() {
        return contentId;
    }

    public String getName() {
        return name;
    }

    public String getContentType() {
        return contentType;
    }

    public String getEventType() {
        return eventType;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Type getType() {
        return type;
    }

    @Override
    public Measurement clone() {
        // Builds a new instance with a fresh createdAt and no parent rather than copying via
        // super.clone().
        return new Measurement(getContentId(), getName(), getContentType(), getEventType(), getType());
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals(), so equal measurements share a hash code, e.g.
        // when used as map keys.
        return Objects.hash(getContentId(), getName(), getContentType(), getEventType());
    }

    @Override
    public boolean equals(Object obj) {
        boolean equals = false;
        if (obj == null) {
            return false;
        }
        // Exact class comparison means a subclass instance is never equal to a plain Measurement.
        if (obj.getClass() != this.getClass()) {
            return false;
        }
        Measurement other = (Measurement)obj;
        equals = Objects.equals(this.getContentId(), other.getContentId())
                && Objects.equals(this.getName(), other.getName())
                && Objects.equals(this.getContentType(), other.getContentType())
                && Objects.equals(this.getEventType(), other.getEventType());
        return equals;
    }
}
