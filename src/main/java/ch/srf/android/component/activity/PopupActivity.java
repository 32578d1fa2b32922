/*
 * Shows one fragment in a popup screen whose toolbar home button carries a close icon and acts as
 * back. The fragment class name and the title come from the intent extras
 * "param.core.contentFragment" and "param.core.title". On first creation and on each new intent,
 * setContentFragmentFromIntent creates that class through its no-arg constructor and adds it to
 * the content container. After recreation only the title is set again, because the fragment
 * manager restores the saved fragment by itself.
 */
package ch.srf.android.component.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import ch.srf.android.R;
import ch.srf.android.core.activity.SrfActivity;
import ch.srf.android.core.util.Functions;

import java.io.Serializable;
import java.util.Objects;

public class PopupActivity extends SrfActivity<Serializable> {

    private ViewHolder viewHolder;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutInflater().inflate(R.layout.srflib_activity_popup, null));

        // Has to run after setContentView, or findViewById finds nothing and the toolbar and
        // container stay null.
        viewHolder = new ViewHolder(this);

        setSupportActionBar(viewHolder.toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.player_close_icon);
        }

        // Adding only on a fresh start keeps a restored fragment from getting a second copy
        // stacked on top of it.
        if (savedInstanceState == null) {
            setContentFragmentFromIntent(getIntent());
        } else {
            setTitle(getIntent().getStringExtra("param.core.title"));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        if (android.R.id.home == item.getItemId()) {
            handled = true;
            onBackPressed();
        }

        // Once home was pressed the item counts as consumed, whatever the superclass returns.
        return super.onOptionsItemSelected(item) || handled;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The fragment is added, not replaced, so the new one sits over any fragment already in
        // the container.
        setContentFragmentFromIntent(intent);
    }

    /**
     * commitNow runs the transaction synchronously, so the fragment is attached before this method
     * returns, and it is not put on the back stack.
     */
    public void setContentFragment(Fragment fragment) {
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.popup_layout_content_container, fragment)
                .commitNow();
    }

    /**
     * A missing class extra makes requireNonNull throw inside the lambda; that exception, a failed
     * lookup, a bad cast or a failed instantiation is all handed to Functions.checkedException.
     * The class needs an accessible no-arg constructor for newInstance to work.
     */
    private void setContentFragmentFromIntent(Intent intent) {
        final String fragmentClassName = intent.getStringExtra("param.core.contentFragment");

        setTitle(intent.getStringExtra("param.core.title"));
        Functions.checkedException(() ->
                setContentFragment((Fragment) Class
                        .forName(Objects.requireNonNull(fragmentClassName))
                        .newInstance()));
    }

    public static class ViewHolder {

        Toolbar toolbar;

        ViewGroup content;

        ViewHolder(Activity activity) {
            toolbar = activity.findViewById(R.id.toolbar);
            content = activity.findViewById(R.id.popup_layout_content_container);
        }
    }
}
