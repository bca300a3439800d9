/*
 * Draws a thin progress bar over the activity and can also lay one of three transparent layers
 * over the screen to block touches. show plus setProgress gives a static bar whose width is a
 * share of the screen width. start instead loops the bar endlessly, sliding in from the left and
 * out to the right. The stage passed to start picks which layer swallows touches. hide, or
 * stopForTag with the tag given to start, ends the loop and clears the stage.
 */
package com.dorsalio.app.ui.view;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dorsalio.app.config.GlobalState;
import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.one.R;

public class NetLoadingView {

    /**
     * Each of the three layers consumes touches only while stage equals its number (1, 2 or 3);
     * with stage 0, or any other value, every layer passes touches through.
     */
    private RelativeLayout             firstInterruptView;
    private RelativeLayout             secondInterruptView;
    private RelativeLayout             thirdInterruptView;
    private ImageView                  progressImage;
    private TranslateAnimation         slideInAnim;
    private TranslateAnimation         slideOutAnim;
    private BaseActivity             activity;
    private boolean                    inflated;
    /**
     * Read by both animation end listeners; once true, the in/out loop stops at the next animation
     * end.
     */
    private boolean                    stopped;
    /**
     * Identifies the caller of the latest start, so only that caller can stop the bar through
     * stopForTag.
     */
    private String                     tag;
    /**
     * Shared with the touch listeners created in initViews, which read it on each touch, so
     * changing it takes effect without touching the views.
     */
    private int                        stage;


    public NetLoadingView(final BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Runs on the first show or start only; inflated prevents adding a second overlay to the
     * activity.
     */
    private void initViews() {
        View root = LayoutInflater.from(activity).inflate(R.layout.view_net_loading, null);
        progressImage = root.findViewById(R.id.imgProgress);
        firstInterruptView = root.findViewById(R.id.firstInterrupt);
        secondInterruptView = root.findViewById(R.id.secondInterrupt);
        thirdInterruptView = root.findViewById(R.id.thirdInterrupt);
        RelativeLayout.LayoutParams param =
                new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        activity.addContentView(root, param);
        inflated = true;
        firstInterruptView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (stage == 1) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        secondInterruptView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (stage == 2) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        thirdInterruptView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (stage == 3) {
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    public void show(){
        if (!inflated) {
            initViews();
        }
        progressImage.setVisibility(View.VISIBLE);
        // Starts the bar at width 0; callers widen it later through setProgress.
        setProgress(0);
    }

    /**
     * Resets stage to 0 so no layer blocks touches any more, and stops the loop through stopped.
     */
    public void hide(){
        stage=0;
        if (progressImage != null) {
            stopped = true;
            progressImage.clearAnimation();
            progressImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Width is the given percentage of GlobalState.screenWidth; with 1080 and 50 the bar is 540
     * wide. Calling this before show or start throws because progressImage is still null.
     */
    public void setProgress(int progress) {
        int base = GlobalState.screenWidth;
        ViewGroup.LayoutParams lp = progressImage.getLayoutParams();
        // The division is done in double and then truncated, so 33 percent of 1080 gives 356
        // rather than 356.4.
        lp.width = (int) (base * progress * 1.0/100);
        progressImage.setLayoutParams(lp);
    }

    /**
     * The tag and stage are stored before the views are inflated, so the touch listeners see the
     * new stage from the very first touch.
     */
    public void start(String tag, int stage) {
        this.tag = tag;
        this.stage = stage;
        if (!inflated) {
            initViews();
        }
        progressImage.setVisibility(View.VISIBLE);
        // Moves from one full screen width off to the left back into place over 3000 ms at
        // constant speed; slideOutAnim then carries it one screen width off to the right.
        slideInAnim = new TranslateAnimation(-GlobalState.screenWidth, 0, 0, 0);
        slideInAnim.setDuration(1000 * 3);
        slideInAnim.setInterpolator(new LinearInterpolator());
        progressImage.startAnimation(slideInAnim);
        slideOutAnim = new TranslateAnimation(0, GlobalState.screenWidth, 0, 0);
        slideOutAnim.setDuration(1000 * 3);
        slideOutAnim.setInterpolator(new LinearInterpolator());
        // The two listeners restart each other's animation on end, giving a loop with no fixed end
        // that runs until stopped is set.
        slideInAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!stopped) {
                    progressImage.startAnimation(slideOutAnim);
                }
            }
        });
        slideOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!stopped) {
                    progressImage.startAnimation(slideInAnim);
                }
            }
        });
        // Cleared last; the listeners only read it when the first slide ends, 3000 ms later, so
        // the loop is armed by then.
        stopped = false;
    }

    /**
     * Does nothing when the tag differs from the one given to the latest start, so a caller cannot
     * stop a bar another caller started.
     */
    public void stopForTag(String tag) {
        if (this.tag.equals(tag)) {
            stage=0;
            if (progressImage != null) {
                stopped = true;
                progressImage.clearAnimation();
                progressImage.setVisibility(View.INVISIBLE);
            }
        }

    }
}
