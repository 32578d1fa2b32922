/*
 * Describes one program entry with its title, timing, texts, images, links and optional Show and
 * Presenter, and gives it value equality. equals and hashCode walk the same seventeen fields,
 * handing the nested Show and Presenter to their own equals and hashCode, so equal programs always
 * share a hash. title, startTime and endTime are read without null checks in both methods, so they
 * must be set before an instance is compared or hashed.
 */
package ch.srg.dataProvider.integrationlayer.retromodel;

import androidx.annotation.NonNull;

import java.util.Date;

public class Program {
    /**
     * The androidx annotation only informs lint and tooling; nothing at runtime stops this field
     * from being null.
     */
    @NonNull private String title;
    private String lead;
    private String description;
    private String imageUrl;
    private String imageTitle;
    private String imageCopyright;
    @NonNull private Date startTime;
    @NonNull private Date endTime;
    private String url;
    private Show show;
    private String mediaUrn;
    private Presenter presenter;
    private String programTitle;
    private String programUrl;
    private String episodeUrl;
    private String episodeImageTitle;
    private String episodeImageUrl;

    /**
     * The non-null promise on the return value holds only if title was filled in.
     */
    @NonNull
    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Program program = (Program) o;

        // No null guard, because title is expected non-null; a null title on this instance makes
        // equals throw NullPointerException.
        if (!title.equals(program.title)) return false;
        if (lead != null ? !lead.equals(program.lead) : program.lead != null) return false;
        if (description != null ? !description.equals(program.description) : program.description != null)
            return false;
        if (imageUrl != null ? !imageUrl.equals(program.imageUrl) : program.imageUrl != null)
            return false;
        if (imageTitle != null ? !imageTitle.equals(program.imageTitle) : program.imageTitle != null)
            return false;
        if (imageCopyright != null ? !imageCopyright.equals(program.imageCopyright) : program.imageCopyright != null)
            return false;
        // Date.equals compares the millisecond instants, so two dates for the same moment match.
        if (!startTime.equals(program.startTime)) return false;
        if (!endTime.equals(program.endTime)) return false;
        if (url != null ? !url.equals(program.url) : program.url != null) return false;
        // Show equality comes from Show's own equals, so its rules decide whether the programs
        // match.
        if (show != null ? !show.equals(program.show) : program.show != null) return false;
        if (programTitle != null ? !programTitle.equals(program.programTitle) : program.programTitle != null)
            return false;
        if (programUrl != null ? !programUrl.equals(program.programUrl) : program.programUrl != null)
            return false;
        if (episodeUrl != null ? !episodeUrl.equals(program.episodeUrl) : program.episodeUrl != null)
            return false;
        if (episodeImageTitle != null ? !episodeImageTitle.equals(program.episodeImageTitle) : program.episodeImageTitle != null)
            return false;
        if (episodeImageUrl != null ? !episodeImageUrl.equals(program.episodeImageUrl) : program.episodeImageUrl != null)
            return false;
        // mediaUrn is checked late, but the order only affects how early a mismatch returns, not
        // the result.
        if (mediaUrn != null ? !mediaUrn.equals(program.mediaUrn) : program.mediaUrn != null)
            return false;
        // Because Presenter compares by values, two separately built presenters with equal fields
        // let the programs compare equal.
        return presenter != null ? presenter.equals(program.presenter) : program.presenter == null;

    }

    @Override
    public int hashCode() {
        // Seeding from title without a check follows the same non-null expectation as equals.
        int result = title.hashCode();
        result = 31 * result + (lead != null ? lead.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (imageUrl != null ? imageUrl.hashCode() : 0);
        result = 31 * result + (imageTitle != null ? imageTitle.hashCode() : 0);
        result = 31 * result + (imageCopyright != null ? imageCopyright.hashCode() : 0);
        // Date.hashCode derives from the millisecond time, so equal instants give equal
        // contributions.
        result = 31 * result + startTime.hashCode();
        result = 31 * result + endTime.hashCode();
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + (show != null ? show.hashCode() : 0);
        result = 31 * result + (programTitle != null ? programTitle.hashCode() : 0);
        result = 31 * result + (programUrl != null ? programUrl.hashCode() : 0);
        result = 31 * result + (episodeUrl != null ? episodeUrl.hashCode() : 0);
        result = 31 * result + (episodeImageTitle != null ? episodeImageTitle.hashCode() : 0);
        result = 31 * result + (episodeImageUrl != null ? episodeImageUrl.hashCode() : 0);
        result = 31 * result + (mediaUrn != null ? mediaUrn.hashCode() : 0);
        // Presenter.hashCode hashes the same fields its equals compares, keeping this hash
        // consistent with equals.
        result = 31 * result + (presenter != null ? presenter.hashCode() : 0);
        return result;
    }
}
