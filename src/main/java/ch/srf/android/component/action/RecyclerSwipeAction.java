/*
 * ItemTouchHelper callback that lets RecyclerView items be swiped only to the left. While the user
 * drags an item, it draws a coloured rounded background with an icon beneath it, and it reports
 * the swiped adapter position to an OnSwiped callback. It is configured by chained calls: in
 * supplies the Context and the swipe cap, to attaches the helper to a RecyclerView, withBgColor
 * and withIconRes set the look, and run sets the callback. Call in before drawing when an icon
 * resource is used, since resources are resolved through its Context.
 */
package ch.srf.android.component.action;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import ch.srf.android.R;
import ch.srf.android.core.util.ContextUtil;

public class RecyclerSwipeAction extends ItemTouchHelper.Callback {
    private ItemTouchHelper itemTouchHelper;
    
    private OnSwiped onSwiped;
    
    /**
     * A negative pixel limit on the drawn offset, equal to minus half the screen width; it stays 0
     * when in gets a non-Activity Context.
     */
    private float maxSwipeDistance;
    private Drawable icon;
    @DrawableRes
    private int iconRes;
    private boolean adjustToItemViewPadding;
    private int bgColor;
    @ColorRes
    private int bgColorRes;
    private Context context;
    
    public RecyclerSwipeAction() {
        this.adjustToItemViewPadding = true;
        this.itemTouchHelper = new ItemTouchHelper(this);
    }

    public static RecyclerSwipeAction buildDeleteAction() {
        return new RecyclerSwipeAction().withBgColor(Color.RED).withIconRes(R.drawable.delete_icon_white);
    }

    public RecyclerSwipeAction in(Context context) {
        this.context = context;
        
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Integer division happens before negation; for example, a 1080-pixel-wide screen
            // gives 1080 / 2 = 540, stored as -540.0f.
            this.maxSwipeDistance = -(metrics.widthPixels / 2);
            
        }
        return this;
    }
    
    public RecyclerSwipeAction to(RecyclerView recyclerView) {
  
        itemTouchHelper.attachToRecyclerView(recyclerView);
        
        return this;
    }

    public RecyclerSwipeAction withBgColor(@ColorInt int color) {
        this.bgColor = color;
        return this;
    }
    
    public RecyclerSwipeAction withIconRes(@DrawableRes int iconRes) {
        this.iconRes = iconRes;
        // Clearing the cached drawable makes drawActive load the new resource on its next call.
        this.icon = null;
        return this;
    }
    
    public RecyclerSwipeAction run(OnSwiped onSwiped) {
        this.onSwiped = onSwiped;
        return this;
    }
    
    public interface OnSwiped {
        void onSwiped(int adapterPosition);
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(0, ItemTouchHelper.LEFT);
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public float getSwipeThreshold(@NonNull RecyclerView.ViewHolder viewHolder) {
        // The item must move past half its width for the swipe to count.
        return 0.5f;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        if (onSwiped != null) {
            // The position may be RecyclerView.NO_POSITION if the adapter changed since the last
            // layout.
            onSwiped.onSwiped(viewHolder.getAdapterPosition());
        }
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public void onChildDraw(@NonNull Canvas canvas, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // dX is negative for left swipes, so dX < maxSwipeDistance means the drag went past the
        // cap, and the item is drawn at the cap. For example, with a cap of -540 and dX of -700,
        // the item is drawn at -540 and drawActive gets an offset of 540 / 2 = 270.
        if (dX < maxSwipeDistance) {
            super.onChildDraw(canvas, recyclerView, viewHolder, maxSwipeDistance, dY, actionState, isCurrentlyActive);
            // Background and icon are drawn only while the finger is down, not during the settle
            // or swipe-out animation.
            if (isCurrentlyActive) {
                drawActive(canvas, viewHolder, Math.abs((int)maxSwipeDistance) / 2);
            }
        } else {
            super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);            
            if (isCurrentlyActive) {
                drawActive(canvas, viewHolder, Math.abs((int)dX) / 2);
            }
        }
    }
    
    private void drawActive(Canvas canvas, RecyclerView.ViewHolder viewHolder, int offset) {
        View itemView = viewHolder.itemView;
        Paint bgPaint = new Paint();
        Rect rect = new Rect();
        // The background fills the item's bounds, inset by the item's padding when
        // adjustToItemViewPadding is set, which the constructor turns on.
        rect.left = adjustToItemViewPadding ? itemView.getLeft() + itemView.getPaddingLeft() : itemView.getLeft();
        rect.right = adjustToItemViewPadding ? itemView.getRight() - itemView.getPaddingRight() : itemView.getRight();
        rect.top = adjustToItemViewPadding ? itemView.getTop() + itemView.getPaddingTop() : itemView.getTop();
        rect.bottom = adjustToItemViewPadding ? itemView.getBottom() - itemView.getPaddingBottom() : itemView.getBottom();

        if (bgColor == 0 && bgColorRes != 0) {
            bgColor = ContextUtil.getResourceHelper(context).getColor(bgColorRes);
        }
        
        // Red is used when no colour was set or resolved.
        if (bgColor != 0) {
            bgPaint.setColor(bgColor);
        } else {
            bgPaint.setColor(Color.RED);
        }
        canvas.drawRoundRect(new RectF(rect), 4, 4, bgPaint);

        if (icon == null && iconRes != 0) {
            icon = ContextUtil.getResourceHelper(context).getDrawable(iconRes);
        }
        
        if (icon != null) {
            int intrinsicHeight = icon.getIntrinsicHeight();
            int intrinsicWidth = icon.getIntrinsicWidth();

            int halfHeight = rect.height() / 2;
            int extraWidth = 2 * intrinsicWidth;
            // This keeps the icon's centre at least two icon widths in from the right edge; for
            // example, a 48-pixel icon with an offset of 30 gives an offset of 96, so the icon's
            // left edge sits at rect.right - 96 - 24 = rect.right - 120.
            if (offset < extraWidth) {
                offset = extraWidth;
            }
            Rect destRect = new Rect();
            destRect.left = rect.right - offset - intrinsicWidth / 2;
            // The icon is centred vertically in the background rectangle.
            destRect.top = rect.top + halfHeight - intrinsicHeight / 2;
            destRect.right = destRect.left + intrinsicWidth;
            destRect.bottom = destRect.top + intrinsicHeight;

            icon.setBounds(destRect);
            icon.draw(canvas);
        }

    }
}
