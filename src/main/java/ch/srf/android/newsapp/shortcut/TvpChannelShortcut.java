/*
 * Dynamic launcher shortcut to a TV channel picked by MinVisitTvpChannelRule. createMeasurement is
 * the input side: it turns measure events whose content description is a TvpContentDescription
 * into Measurements and returns null for anything else. createInfo is the output side: it takes
 * the measurement the rule chose and builds a ShortcutInfo with a channel label, a channel icon
 * and a VIEW intent carrying a tvpchannel deeplink.
 */
package ch.srf.android.newsapp.shortcut;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.graphics.drawable.Icon;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import ch.srf.android.Srf;
import ch.srf.android.analytics.content.ContentDescription;
import ch.srf.android.core.util.ContextUtil;
import ch.srf.android.media.entity.SrfTvChannel;
import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.analytics.content.TvpContentDescription;
import ch.srf.android.newsapp.shortcut.rule.MinVisitTvpChannelRule;
import ch.srf.android.shortcut.entity.Measurement;
import ch.srf.android.shortcut.event.MeasureEvent;
import ch.srf.android.shortcut.impl.AbstractShortcut;
import ch.srf.android.shortcut.rule.ExecutionResult;

@RequiresApi
public class TvpChannelShortcut extends AbstractShortcut<Measurement> {
    public TvpChannelShortcut() {
        super(new MinVisitTvpChannelRule());
    }

    @NonNull
    @Override
    public ShortcutInfo createInfo(ExecutionResult<Measurement> executionResult, Context context) {
        Measurement measurement = executionResult.getData();
        // The measurement name fills the label format and also resolves the channel enum through
        // fromPrettyName, which selects the icon.
        String label = ContextUtil.getResourceHelper(context).getString(R.string.dynamic_shortcut_channel, measurement.getName());
        SrfTvChannel channel = SrfTvChannel.fromPrettyName(measurement.getName());
        Icon icon = Icon.createWithResource(context, mapChannelToDrawableResId(channel));
        String deeplinkUri = Srf.Configuration.getDeepLinkSchema().second + "://tvpchannel?channel="
                + measurement.getContentId();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(deeplinkUri));
        // The builder uses the application context rather than the passed context, and
        // AbstractShortcut's getId() as the shortcut id.
        return new ShortcutInfo.Builder(Srf.Configuration.getApplication(), getId())
                .setShortLabel(label)
                .setIntent(intent)
                .setIcon(icon)
                .build();
    }

    /**
     * SRF 1, SRF 2 and SRF info get adaptive mipmap logos; every other channel falls back to the
     * generic TV programme drawable.
     */
    private int mapChannelToDrawableResId(SrfTvChannel channel) {
        switch (channel) {
            case SRF_1:
                return R.mipmap.ic_srf_1_logo_adaptive;
            case SRF_2:
                return R.mipmap.ic_srf_2_logo_adaptive;
            case SRF_INFO:
                return R.mipmap.ic_srf_i_logo_adaptive;
            default:
                return R.drawable.tvprogramm_icon;
        }
    }

    @Override
    public Measurement createMeasurement(MeasureEvent measureEvent) {
        ContentDescription contentDescription = measureEvent.getContentDescription();
        // Events from other content description types produce no measurement.
        if (!(contentDescription instanceof TvpContentDescription))
            return null;

        String contentId = contentDescription.getContentId();
        String title = contentDescription.getTitle();
        // Both values are needed because they are the first two arguments of the Measurement built
        // below.
        if (contentId == null || title == null)
            return null;

        // The event type comes from the TV-specific description and is the key that
        // MinVisitTvpChannelRule weights; the measure event's own type is stored alongside it.
        Measurement measurement = new Measurement(contentDescription.getContentId(), contentDescription.getTitle(), contentDescription.getContentType(),
                ((TvpContentDescription) contentDescription).getEventType(), measureEvent.getType());
        return measurement;
    }
}
