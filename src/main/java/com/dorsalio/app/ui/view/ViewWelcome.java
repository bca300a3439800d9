/*
 * Covers the screen with a welcome layer that swallows every touch while it is visible. show makes
 * the layer visible and has WelcomeUtils drive the Lottie view. A separate frame animation acts as
 * a loading indicator, started and stopped through startLoading and stopLoading. hide also stops
 * that indicator.
 */
package com.dorsalio.app.ui.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.dorsalio.app.one.R;
import com.dorsalio.app.utils.WelcomeUtils;

public class ViewWelcome extends RelativeLayout {

    private ImageView loadingImage;
    private AnimationDrawable loadingAnimation;
    private LottieAnimationView lottieView;

    private void initViews() {
        loadingImage = findViewById(R.id.welcomeLoading);
        lottieView = findViewById(R.id.lottieView);
        // The image's drawable in view_welcome must be an AnimationDrawable, or this cast throws
        // while the view is being built.
        loadingAnimation = (AnimationDrawable) loadingImage.getDrawable();
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;// 屏蔽touch事件
            }
        });
    }

    public ViewWelcome(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.view_welcome, this);
        initViews();
    }

    public ViewWelcome(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_welcome, this);
        initViews();
    }

    /**
     * Stopping the loading indicator here means callers need not call stopLoading before hiding.
     */
    public void hide(){
        this.setVisibility(View.GONE);
        stopLoading();
    }
    public void show(){
        this.setVisibility(View.VISIBLE);
        WelcomeUtils.showWelcome(lottieView);
    }

    /**
     * Makes the indicator visible and then runs its frames; the null checks make this a no-op if
     * either reference is missing.
     */
    public void startLoading() {
        if (loadingImage != null) {
            loadingImage.setVisibility(View.VISIBLE);
            if (loadingAnimation != null) {
                loadingAnimation.start();
            }
        }
    }

    /**
     * Has no body, so calling it changes nothing.
     */
    public void onWelcomeEnd() {

    }

    public void stopLoading() {
        if (loadingImage != null) {
            loadingImage.setVisibility(View.GONE);
            if (loadingAnimation != null) {
                loadingAnimation.stop();
            }
        }
    }
}
