/*
 * Hides and restores an activity's status and navigation bars by setting the anchor view's
 * system-UI flags together with the window's fullscreen flag. It keeps a visible or hidden state,
 * which it reports to an optional listener. Callers create it through getInstance and call setup
 * once so changes made by the system are followed, then drive it with hide, show or toggle.
 * mVisible starts true, so the first toggle hides.
 */
package com.solvorix.mobile.simplehud.util;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

/**
 * Shows and hides the system UI (status bar and navigation bar) of an activity through the
 * system-UI visibility of an anchor view, and tells a listener of each change.
 */
public class SystemUiHider {

    /**
     * Told when the system UI is shown or hidden.
     */
    public interface OnVisibilityChangeListener {
        void onVisibilityChange(boolean visible);
    }

    protected Activity mActivity;
    protected View mAnchorView;
    /** View.SYSTEM_UI_FLAG_* bits set while hidden. */
    protected int mFlags;
    protected boolean mVisible = true;
    protected OnVisibilityChangeListener mOnVisibilityChangeListener;

    protected SystemUiHider(Activity activity, View anchorView, int flags) {
        mActivity = activity;
        mAnchorView = anchorView;
        mFlags = flags;
    }

    public static SystemUiHider getInstance(Activity activity, View anchorView, int flags) {
        return new SystemUiHider(activity, anchorView, flags);
    }

    /**
     * Follows the system when it brings the bars back by itself, e.g. on a swipe from the edge.
     */
    public void setup() {
        mAnchorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // A change counts as the system showing the bars only while hidden and only when
                // it clears every hidden bit; with mFlags 6, a visibility of 2 still shares a bit
                // and is ignored. This path reports visible without clearing FLAG_FULLSCREEN,
                // unlike show.
                if (!mVisible && (visibility & mFlags) == 0) {
                    setVisible(true);
                }
            }
        });
    }

    public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
        mOnVisibilityChangeListener = listener;
    }

    public void hide() {
        mAnchorView.setSystemUiVisibility(mFlags);
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setVisible(false);
    }

    public void show() {
        mAnchorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setVisible(true);
    }

    public void toggle() {
        if (mVisible) {
            hide();
        } else {
            show();
        }
    }

    /**
     * Called only after the view and window flags are changed, so the listener sees them already
     * applied. With no listener set, the state is just stored.
     */
    protected void setVisible(boolean visible) {
        mVisible = visible;
        if (mOnVisibilityChangeListener != null) {
            mOnVisibilityChangeListener.onVisibilityChange(visible);
        }
    }
}
