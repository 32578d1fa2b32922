/*
 * Opens NewsTickerActivity for one ticker item identified by its uuid.
 */
package ch.srf.android.newsapp.activity.command;

import android.content.Context;
import android.content.Intent;

import ch.srf.android.core.activity.command.ActivityCommand;
import ch.srf.android.newsapp.activity.NewsTickerActivity;

public class ShowNewsTickerDetail extends ActivityCommand {

    private final String uuid;

    public ShowNewsTickerDetail(String uuid) {
        this.uuid = uuid;
    }

    @Override
    protected Intent buildIntent(Context context) {
        Intent intent = new Intent(context, NewsTickerActivity.class);
        // The extra is set even when uuid is null, so the key is always present in the intent.
        intent.putExtra("newsTickerItemUuid", uuid);
        return intent;
    }
}
