/*
 * Stand-in for PhotoView (com.github.chrisbanes.photoview), which no registry serves in this
 * package: the tap listener of PhotoView. Written from its callers in this project.
 */
package com.github.chrisbanes.photoview;

import android.view.View;

/**
 * A single tap anywhere on the view, with its coordinates in the view.
 */
public interface OnViewTapListener {

    void onViewTap(View view, float x, float y);
}
