package ch.srf.android.core.activity.inflate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.srf.android.component.view.ViewPager;
import ch.srf.android.newsapp.AppStart.Host;
import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.activity.inflate.TvpSwipe;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import standin.server.StandInServer;

/** Inflaters built by LayoutInflaterBuilder hand each view to the appearances of its class. */
@RunWith(RobolectricTestRunner.class)
public class LayoutInflaterBuilderTest {

    @BeforeClass
    public static void startServer() throws IOException {
        StandInServer.start();
    }

    @Before
    public void newProcess() throws Exception {
        Host.newProcess();
    }

    /** A text view put in place of the inflated one. */
    static class Replacement extends TextView {
        Replacement(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }

    @Test
    public void appearancesChangeOrReplaceTheViewsOfTheirClass() throws Exception {
        Activity activity = Host.launch(null);
        ViewGroup parent = new LinearLayout(activity);

        // as the TV programme inflates its pager: the app's appearance on its view class only; the
        // views AppCompat's factory leaves alone the builder creates itself
        List<String> seen = new ArrayList<>();
        View pagerLayout = new LayoutInflaterBuilder()
                .customize(ViewPager.class, new TvpSwipe())
                .customize(View.class, (context, view, attrs) -> {
                    seen.add(view.getClass().getSimpleName());
                    return view;
                })
                .from(activity).build()
                .inflate(R.layout.fragment_tvp_pager, parent, false);
        ViewPager pager = pagerLayout.findViewById(R.id.tvp_pager);
        assertTrue(pager.isDisableConcurrentSwipe());
        // every view, subclasses included, in inflation order, the root first
        assertEquals(Arrays.asList("LinearLayout", "TabLayout", "ViewPager"), seen);

        // on the inflater of a screen (its AppCompat factory makes the views), own ones first,
        // then those of an appended builder; a returned view replaces the inflated one
        List<String> order = new ArrayList<>();
        LayoutInflater inflater = new LayoutInflaterBuilder()
                .customize(TextView.class, (context, view, attrs) -> {
                    order.add("own " + view.getClass().getSimpleName());
                    return view;
                })
                .append(new LayoutInflaterBuilder().customize(TextView.class, (context, view, attrs) -> {
                    order.add("appended " + view.getClass().getSimpleName());
                    return new Replacement(context, attrs);
                }))
                .from(LayoutInflater.from(activity)).build();
        View row = inflater.inflate(R.layout._menu_lp_item, parent, false);
        assertEquals(Arrays.asList("own AppCompatTextView", "appended AppCompatTextView"), order);
        TextView title = row.findViewById(R.id.menu_item_title);
        assertTrue(title instanceof Replacement);
        assertSame(activity, inflater.getContext());
    }
}
