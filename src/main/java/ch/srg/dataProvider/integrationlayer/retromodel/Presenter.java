package ch.srg.dataProvider.integrationlayer.retromodel;

/**
 * Without equals or hashCode overrides, instances compare by identity, including inside
 * Program.equals.
 */
public class Presenter {

    protected String name;
    protected String imageUrl;
    protected String imageTitle;
    protected String imageCopyright;

    @Override
    public String toString() {
        return "Presenter{" +
                "name='" + name + '\'' +
                ", imageUrl='" + imageUrl + '\'' +
                ", imageTitle='" + imageTitle + '\'' +
                ", imageCopyright='" + imageCopyright + '\'' +
                '}';
    }
}
