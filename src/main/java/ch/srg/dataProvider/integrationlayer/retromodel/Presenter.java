/*
 * Holds four optional text fields describing a presenter and gives them value semantics: equals
 * compares each field null-safely, and hashCode folds the same four fields, so equal presenters
 * always hash alike.
 */
package ch.srg.dataProvider.integrationlayer.retromodel;

/**
 * The presenter of a program. Presenters with the same values are equal, also inside
 * Program.equals.
 */
public class Presenter {

    protected String name;
    protected String imageUrl;
    protected String imageTitle;
    protected String imageCopyright;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes means an instance of a subclass never equals a plain Presenter,
        // even with identical fields.
        if (o == null || getClass() != o.getClass()) return false;

        Presenter presenter = (Presenter) o;

        // Two nulls count as equal here, while null against a non-null name makes the presenters
        // unequal.
        if (name != null ? !name.equals(presenter.name) : presenter.name != null) return false;
        if (imageUrl != null ? !imageUrl.equals(presenter.imageUrl) : presenter.imageUrl != null) return false;
        if (imageTitle != null ? !imageTitle.equals(presenter.imageTitle) : presenter.imageTitle != null) return false;
        return imageCopyright != null ? imageCopyright.equals(presenter.imageCopyright) : presenter.imageCopyright == null;
    }

    @Override
    public int hashCode() {
        // A null field adds 0, so a presenter with all four fields null hashes to 0.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (imageUrl != null ? imageUrl.hashCode() : 0);
        result = 31 * result + (imageTitle != null ? imageTitle.hashCode() : 0);
        result = 31 * result + (imageCopyright != null ? imageCopyright.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Null fields print as 'null' inside the quotes, which looks the same as the text "null".
        return "Presenter{" +
                "name='" + name + '\'' +
                ", imageUrl='" + imageUrl + '\'' +
                ", imageTitle='" + imageTitle + '\'' +
                ", imageCopyright='" + imageCopyright + '\'' +
                '}';
    }
}
