/*
 * Looks up an SRGLetterbox's child views by id in a source view and assigns them to its fields,
 * then clears them again on unbind. Every lookup is optional, so a layout without one of the ids
 * leaves that field null. The binding keeps the target until unbind, which may be called only
 * once.
 */
package ch.srg.srgmediaplayer.fragment;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ch.srg.srgmediaplayer.fragment.controllers.LetterboxControlsView;
import ch.srg.srgmediaplayer.fragment.views.LetterboxInformationTextView;
import ch.srg.srgmediaplayer.fragment.views.LetterboxPlayerView;
import ch.srg.srgmediaplayer.fragment.views.SegmentView;

public class SRGLetterbox_ViewBinding implements Unbinder {
  private SRGLetterbox target;

  @UiThread
  public SRGLetterbox_ViewBinding(SRGLetterbox target, View source) {
    this.target = target;

    // findOptionalViewAsType returns null rather than failing when the id is absent, so
    // SRGLetterbox must handle each of these fields being null.
    target.letterboxPlayerView = Utils.findOptionalViewAsType(source, R.id.srg_video_container, "field 'letterboxPlayerView'", LetterboxPlayerView.class);
    target.letterboxControlsView = Utils.findOptionalViewAsType(source, R.id.srg_media_control, "field 'letterboxControlsView'", LetterboxControlsView.class);
    target.segmentView = Utils.findOptionalViewAsType(source, R.id.srg_segment_view, "field 'segmentView'", SegmentView.class);
    target.informationMessage = Utils.findOptionalViewAsType(source, R.id.segment_blocked_message, "field 'informationMessage'", LetterboxInformationTextView.class);
    target.segmentContainer = Utils.findOptionalViewAsType(source, R.id.segment_container, "field 'segmentContainer'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SRGLetterbox target = this.target;
    // A second unbind throws, so callers must unbind exactly once per binding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the target first is what lets a repeated unbind be detected.
    this.target = null;

    // Nulling the fields lets the old view hierarchy be released while the SRGLetterbox itself
    // lives on.
    target.letterboxPlayerView = null;
    target.letterboxControlsView = null;
    target.segmentView = null;
    target.informationMessage = null;
    target.segmentContainer = null;
  }
}
