/*
 * A "screen" event that carries the title, a page id derived from the title and levels, and each
 * level under navigation_level_N.
 */
package ch.srg.analytics.tagcommander;

import androidx.annotation.NonNull;

import ch.srg.analytics.utils.SRGPageId;

public class TCScreenEvent extends TCEvent {

    public TCScreenEvent(@NonNull String title, String... navigationLevels) {
        super("screen");
        setData("content_title", title);
        setData("page_id", SRGPageId.getPageId(title, navigationLevels));

        int levelIndex = 0;
        // Levels are stored as given, numbered from 1, and empty ones are kept. For example, {"a",
        // "b"} gives navigation_level_1 = a and navigation_level_2 = b.
        for(String level : navigationLevels) {
            levelIndex++;
            setData("navigation_level_" + levelIndex, level);
        }
    }

}
