/*
 * Lays out three rows of child views across a bar: a left row starting at the left padding, a
 * right row ending at the right padding, and a centre row centred on the bar's full width, with
 * each child vertically centred in the padded height. The setters keep the three lists and the
 * real children in step, because adding a view to a row takes it out of the other rows and out of
 * its old parent. onMeasure sizes the two side rows first, so the centre row gets only the width
 * left between two equal side gutters. onLayout then places the rows from those measured widths,
 * so it relies on a measure pass having just run.
 */
package com.dordanor.Views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The app's top bar: a row of views at the left, a row at the right and a row centred on the
 * bar, all vertically centred in the padded area. A child's layout params give its size
 * (MATCH_PARENT height is the bar's inner height); OffsetLayoutParams also shift it.
 */
public class Toolbar extends ViewGroup
{
    /**
     * Content height of the bar in dp; onMeasure adds the vertical padding, so with the status bar
     * included the wrapped height equals getDefaultHeight.
     */
    private static final int DEFAULT_HEIGHT_DP = 56;
    /**
     * Horizontal padding on each side, for example 8 px at a density of 2.
     */
    private static final int SIDE_PADDING_DP = 4;

    /**
     * Each list holds one row in left-to-right order; setViews removes exactly these views from
     * the bar when a row is replaced.
     */
    private final List<View> mLeftViews = new ArrayList<>();
    private final List<View> mCenterViews = new ArrayList<>();
    private final List<View> mRightViews = new ArrayList<>();
    /**
     * When true, the top padding is the status bar height, so the content starts below the status
     * bar.
     */
    private boolean mIncludeStatusBar = false;

    public Toolbar(Context context)
    {
        this(context, null);
    }

    /**
     * Padding is set after super has applied the XML attributes, so any padding given in XML is
     * overwritten.
     */
    public Toolbar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setDefaultPadding();
    }

    /** Layout params that also move the child by an offset from where the bar puts it. */
    public static class OffsetLayoutParams extends ViewGroup.LayoutParams
    {
        /**
         * Added after the bar has chosen the position; the next views in the row are not moved by
         * it.
         */
        private final int mOffsetX;
        private final int mOffsetY;

        public OffsetLayoutParams(int width, int height, int offsetX, int offsetY)
        {
            super(width, height);
            mOffsetX = offsetX;
            mOffsetY = offsetY;
        }
    }

    public void setLeftView(View view)
    {
        // A null view empties the left row.
        setViews(mLeftViews, view != null ? Collections.singletonList(view) : null);
    }

    public void setLeftViews(List<View> views)
    {
        setViews(mLeftViews, views);
    }

    public void setRightView(View view)
    {
        setViews(mRightViews, view != null ? Collections.singletonList(view) : null);
    }

    public void setRightViews(List<View> views)
    {
        setViews(mRightViews, views);
    }

    public void setCenterView(View view)
    {
        setViews(mCenterViews, view != null ? Collections.singletonList(view) : null);
    }

    public void setCenterViews(View... views)
    {
        // With no arguments the list is empty and the centre row is cleared.
        setViews(mCenterViews, Arrays.asList(views));
    }

    /** Shows a one-line title in the item style as the centre view. */
    public void setTitle(String title, int color)
    {
        Label label = new Label(getContext());
        label.setStyle(StyleGuide.Style.ITEM);
        label.setColor(color);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setText(title);
        setCenterView(label);
    }

    /** With the status bar included, the bar reaches under it and its content starts below it. */
    public void setIncludeStatusBar(boolean includeStatusBar)
    {
        mIncludeStatusBar = includeStatusBar;
        setDefaultPadding();
    }

    public int getDefaultHeight()
    {
        return UIUtils.dpToPxi(DEFAULT_HEIGHT_DP, getContext()) + (mIncludeStatusBar ? UIUtils.getStatusBarHeight() : 0);
    }

    public void setDefaultPadding()
    {
        setDefaultPadding(mIncludeStatusBar);
    }

    public void setDefaultPadding(boolean includeStatusBar)
    {
        int side = UIUtils.dpToPxi(SIDE_PADDING_DP, getContext());
        // Bottom padding is always 0; only the top changes, between the status bar height and 0.
        setPadding(side, includeStatusBar ? UIUtils.getStatusBarHeight() : 0, side, 0);
    }

    /** Whether the bar casts a shadow when it has an elevation. */
    public void setShouldDisplayElevationShadow(boolean show)
    {
        setOutlineProvider(show ? ViewOutlineProvider.BACKGROUND : null);
    }

    private void setViews(List<View> slot, List<View> views)
    {
        // The old views are detached before the new ones are added, so passing a row's current
        // views simply re-adds them.
        for (View view : slot)
            removeView(view);
        slot.clear();
        if (views == null)
            return;

        for (View view : views)
        {
            // A view still held by another parent, including this bar through another row, must be
            // detached first, since addView rejects a child that already has a parent.
            if (view.getParent() instanceof ViewGroup)
                ((ViewGroup) view.getParent()).removeView(view);
            // Keeps the lists matching the removal above: a view moved into this row leaves
            // whichever row held it before.
            mLeftViews.remove(view);
            mCenterViews.remove(view);
            mRightViews.remove(view);
            slot.add(view);
            addView(view);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Wraps to the padding plus 56 dp, unless the spec is EXACTLY or AT_MOST a smaller size,
        // in which case resolveSize takes that size.
        int height = resolveSize(getPaddingTop() + UIUtils.dpToPxi(DEFAULT_HEIGHT_DP, getContext()) + getPaddingBottom(), heightMeasureSpec);
        int innerWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int innerHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom());

        // Both gutters reserve the wider side's width so the centre row stays centred: at width
        // 720 with padding 8, a left row of 96 and a right row of 192 leave 720 - 2*(8+192) = 320
        // for the centre.
        int sideWidth = Math.max(measureRow(mLeftViews, innerWidth, innerHeight), measureRow(mRightViews, innerWidth, innerHeight));
        measureRow(mCenterViews, Math.max(0, width - 2 * (getPaddingLeft() + sideWidth)), innerHeight);

        setMeasuredDimension(width, height);
    }

    /** Measures the views of a row within the space and returns the row's width. */
    private int measureRow(List<View> views, int width, int height)
    {
        int rowWidth = 0;
        for (View view : views)
        {
            if (view.getVisibility() == GONE)
                continue;
            LayoutParams params = view.getLayoutParams();
            // A fixed width is exact; WRAP_CONTENT and MATCH_PARENT both become at most the
            // available width. A view added without params gets ViewGroup's default WRAP_CONTENT
            // params.
            int widthSpec = params.width >= 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
            int heightSpec;
            // A fixed height is exact, MATCH_PARENT fills the inner height, and WRAP_CONTENT is
            // capped by it.
            if (params.height >= 0)
                heightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
            else if (params.height == LayoutParams.MATCH_PARENT)
                heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            else
                heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
            view.measure(widthSpec, heightSpec);
            // GONE views were skipped above, so they take no width in the row.
            rowWidth += view.getMeasuredWidth();
        }
        return rowWidth;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int width = r - l;
        layoutRow(mLeftViews, getPaddingLeft());
        // The right row ends at the right padding; in the example above its first view starts at
        // 720 - 8 - 192 = 520.
        layoutRow(mRightViews, width - getPaddingRight() - rowWidth(mRightViews));
        // Centred on the full width, not the padded area: a 300 px row starts at (720 - 300) / 2 =
        // 210.
        layoutRow(mCenterViews, (width - rowWidth(mCenterViews)) / 2);
    }

    private int rowWidth(List<View> views)
    {
        int rowWidth = 0;
        for (View view : views)
        {
            // Uses the same visibility rule as measureRow, so this width matches the measured row.
            if (view.getVisibility() != GONE)
                rowWidth += view.getMeasuredWidth();
        }
        return rowWidth;
    }

    private void layoutRow(List<View> views, int left)
    {
        int innerTop = getPaddingTop();
        int innerHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        for (View view : views)
        {
            if (view.getVisibility() == GONE)
                continue;
            int x = left;
            // For example, an inner height of 112 and a view of 48 give y = top + 32.
            int y = innerTop + (innerHeight - view.getMeasuredHeight()) / 2;
            if (view.getLayoutParams() instanceof OffsetLayoutParams)
            {
                OffsetLayoutParams params = (OffsetLayoutParams) view.getLayoutParams();
                x += params.mOffsetX;
                y += params.mOffsetY;
            }
            view.layout(x, y, x + view.getMeasuredWidth(), y + view.getMeasuredHeight());
            // Advances by the measured width only, so an offset moves just its own view.
            left += view.getMeasuredWidth();
        }
    }
}
