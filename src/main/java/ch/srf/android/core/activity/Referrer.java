/*
 * Describes where a navigation or context came from, as a name plus up to four module strings. The
 * name comes from a trimmed string, a class's simple name, or the simple name of an object's
 * class. It can travel in a Parcel, be pushed on the event bus as a referrer change, and compares
 * equal by name and all four modules.
 */
package ch.srf.android.core.activity;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import ch.srf.android.core.event.EventBus;

import java.util.Objects;

public class Referrer implements Parcelable, EventBus.Consumer {

    /**
     * Shared instance whose name and modules are all null.
     */
    public static final Referrer NULL = new Referrer((String) null);
    private final String name;
    /**
     * Fixed four slots; setModules ignores any values past the fourth.
     */
    private final String[] modules = {null, null, null, null};

    public Referrer(String name) {
        this.name = name;
    }

    public Referrer(@NonNull Object referredObject, String... modules) {
        // Example: new Referrer(delegate, "Back-Navigation") in FragmentDelegate gives the name
        // "FragmentDelegate" and module 1 "Back-Navigation".
        this(referredObject instanceof String ? ((String) referredObject).trim() : (referredObject instanceof Class ? (Class) referredObject : referredObject.getClass()).getSimpleName());
        if (modules != null) {
            setModules(modules);
        }
    }

    public static final Creator<Referrer> CREATOR = new Creator<Referrer>() {
        @Override
        public Referrer createFromParcel(Parcel parcel) {
            Referrer referrer = new Referrer(parcel.readString());
            // Reads in the same order writeToParcel writes: name first, then modules 1 to 4.
            referrer.setModules(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString());
            return referrer;
        }

        @Override
        public Referrer[] newArray(int i) {
            return new Referrer[i];
        }
    };

    public String getName() {
        return name;
    }

    public void setModules(@NonNull String... modules) {
        // Fewer than four values leave the later slots as they were; example: setModules("a")
        // changes only module 1.
        int length = Math.min(4, modules.length);
        for (int i = 0; i < length; i++) {
            this.modules[i] = modules[i] != null ? modules[i].trim() : null;
        }
    }

    public String getModule1() {
        return modules[0];
    }

    public String getModule2() {
        return modules[1];
    }

    public String getModule3() {
        return modules[2];
    }

    public String getModule4() {
        return modules[3];
    }

    public void publish() {
        // The referrer is both the bus's consumer and the pushed payload, and its own handler
        // ignores events.
        new EventBus(this).push("event.core.context.referrerChanged", this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(getName());
        parcel.writeString(getModule1());
        parcel.writeString(getModule2());
        parcel.writeString(getModule3());
        parcel.writeString(getModule4());
    }

    public boolean refersTo(Object referredObject) {
        // Only the simple class name is compared with the name, and modules are ignored; a null
        // argument throws.
        return (referredObject instanceof Class ? (Class) referredObject : referredObject.getClass()).getSimpleName().equals(getName());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getName(), getModule1(), getModule2(), getModule3(), getModule4());
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o == null) {
            return false;
        } else if (o.getClass() != getClass()) {
            return false;
        }
        Referrer referrer = (Referrer) o;
        // Two referrers are equal only if they have the same class, name and all four modules,
        // compared null-safely, which matches hashCode.
        return !Objects.equals(getName(), referrer.getName()) || !Objects.equals(getModule1(), referrer.getModule1())
                || !Objects.equals(getModule2(), referrer.getModule2()) || !Objects.equals(getModule3(), referrer.getModule3())
                || !Objects.equals(getModule4(), referrer.getModule4()) ? false : true;
    }

    @Override
    public final void onEventBusEvent(EventBus.Event event) {
    }
}
