/*
 * Lazily builds a full-screen overlay holding a spinning image, adds it on top of the activity's
 * content on the first show, and afterwards only toggles its visibility. The flag passed as
 * touchable decides whether the overlay swallows touches or lets them reach the views beneath. The
 * interceptBack flag is kept separately so isLoading can report it. Calling hide before any show
 * is harmless because it null-checks the views.
 */
package com.dorsalio.app.ui.view;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.one.R;

public class CircleLoadingView {

    /**
     * Host activity that receives the overlay through addContentView.
     */
    private BaseActivity      activity;
    private boolean              inited;
    private boolean              loading;
    private boolean             touchable;
    private RelativeLayout       callLayout;
    private ImageView            animImage;
    /**
     * Tracks whether rotateAnim is running, so repeated show calls do not restart the spin and
     * hide only clears a running animation.
     */
    private boolean              animating;
    private RotateAnimation      rotateAnim;

    public CircleLoadingView(final BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Runs once per instance: inited stays true afterwards, so the overlay is added to the
     * activity only once.
     */
    private void initViews() {
        View root = LayoutInflater.from(activity).inflate(R.layout.view_circle_loading, null);
        animImage = root.findViewById(R.id.webAnim);
        callLayout = root.findViewById(R.id.webCallRL);
        // Returning true consumes the touch, blocking the screen below; returning false lets it
        // pass through.
        callLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (touchable) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        RelativeLayout.LayoutParams param =
                new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        activity.addContentView(root, param);
        inited = true;
        // 加载动画
        rotateAnim = (RotateAnimation) AnimationUtils.loadAnimation(
                activity.getApplicationContext(), R.anim.web_refresh_rotate_ani);
    }

    /**
     * Both flags are reset here, so after hiding, isLoading reports false and the hidden layer
     * would not consume touches.
     */
    public void hide() {
        touchable = false;
        loading = false;
        if(animating) {
            animating = false;
            if (animImage != null) {
                animImage.clearAnimation();
            }
        }
        if (callLayout != null) {
            // INVISIBLE keeps the overlay in the hierarchy so a later show only flips visibility.
            callLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * interceptBack only sets the value isLoading returns; it does not change what is displayed.
     */
    public void show(boolean touchable, boolean interceptBack) {
        if (!inited) {
            initViews();
        }
        this.touchable = touchable;
        this.loading = interceptBack;
        callLayout.setVisibility(View.VISIBLE);
        if(!animating){
            animating = true;
            animImage.startAnimation(rotateAnim);
        }
    }

    public boolean isLoading() {
        return loading;
    }
}
