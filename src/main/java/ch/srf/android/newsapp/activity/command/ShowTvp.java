/*
 * Opens TvpActivity and, when one is given, preselects a channel passed as a string extra.
 */
package ch.srf.android.newsapp.activity.command;

import android.content.Context;
import android.content.Intent;

import ch.srf.android.core.activity.command.ActivityCommand;
import ch.srf.android.newsapp.activity.TvpActivity;

public class ShowTvp extends ActivityCommand {

    private final String channel;

    public ShowTvp(String channel) {
        this.channel = channel;
    }

    @Override
    protected Intent buildIntent(Context context) {
        Intent intent = new Intent(context, TvpActivity.class);
        // A null channel leaves the key absent instead of storing a null value.
        if (channel != null) {
            intent.putExtra("channel", channel);
        }
        return intent;
    }
}
