/*
 * Holds a show's identifiers and display fields, of which only the title is read out. Two shows
 * are equal when all five fields match, with null matching only null, and the hash folds in the
 * same fields, so equal shows hash alike.
 */
package ch.srg.dataProvider.integrationlayer.retromodel;

/**
 * The show a media belongs to.
 */
public class Show {
    private String id;
    private String urn;
    private String title;
    private String lead;
    private String imageUrl;

    public String getTitle() {
        return title;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing classes means an instance of a subclass never equals a plain Show.
        if (o == null || getClass() != o.getClass()) return false;

        Show show = (Show) o;

        if (id != null ? !id.equals(show.id) : show.id != null) return false;
        if (urn != null ? !urn.equals(show.urn) : show.urn != null) return false;
        if (title != null ? !title.equals(show.title) : show.title != null) return false;
        if (lead != null ? !lead.equals(show.lead) : show.lead != null) return false;
        return imageUrl != null ? imageUrl.equals(show.imageUrl) : show.imageUrl == null;
    }

    @Override
    public int hashCode() {
        // A null field counts as 0; with every field null the hash is 0.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (urn != null ? urn.hashCode() : 0);
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (lead != null ? lead.hashCode() : 0);
        result = 31 * result + (imageUrl != null ? imageUrl.hashCode() : 0);
        return result;
    }
}
