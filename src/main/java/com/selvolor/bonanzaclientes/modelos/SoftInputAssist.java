package com.selvolor.bonanzaclientes.modelos;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

/**
 * Keeps the focused field in sight when the soft keyboard opens: on each layout change the
 * activity's content is fitted to the visible part of the window.
 */
public class SoftInputAssist {
    private final ViewGroup contentContainer;
    private final View rootView;
    private final Rect visibleFrame = new Rect();
    private int usableHeightPrevious;

    public SoftInputAssist(Activity activity) {
        contentContainer = activity.findViewById(android.R.id.content);
        rootView = contentContainer.getChildAt(0);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this::fitToVisibleFrame);
    }

    private void fitToVisibleFrame() {
        contentContainer.getWindowVisibleDisplayFrame(visibleFrame);
        int usableHeightNow = visibleFrame.height();
        if (usableHeightNow != usableHeightPrevious) {
            ViewGroup.LayoutParams params = rootView.getLayoutParams();
            params.height = usableHeightNow;
            rootView.setLayoutParams(params);
            usableHeightPrevious = usableHeightNow;
        }
    }
}
