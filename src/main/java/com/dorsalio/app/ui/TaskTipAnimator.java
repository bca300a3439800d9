/*
 * Drives the attention tip for a task. showTip turns the button red, writes the tip text for the
 * task type, starts a pulsing scale loop on the button and a translate on the text, and one second
 * later opens the detail activity for taskType. The pulse is a chain: the end of scaleBigAnim
 * starts scaleSmallAnim, whose end starts scaleBigAnim again, with a pause through the handler
 * after every second pair. hideTip clears running, which stops the chain, and restores the gray
 * tip, but only for the tag last given to setTaskTag.
 */
package com.dorsalio.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import app.util.Logger;

import com.fc.tjlib.base.AppContext;
import com.dorsalio.app.one.R;
import com.dorsalio.app.ui.task.PlayTaskDetailActivity;
import com.dorsalio.app.ui.task.SignTaskInforActivity;
import com.dorsalio.app.ui.task.high.HighTaskInforActivity;
import com.dorsalio.app.ui.task.jt.PicTaskInforActivity;

import java.util.Timer;
import java.util.TimerTask;

public class TaskTipAnimator {

    // 1-试玩 2-签到 3-高额 4-截图
    private int taskType;
    private TextView tipButton;
    private TextView tipText;

    private Timer timer;

    private Context context;
    private Handler handler;

    private TranslateAnimation translateAnim;
    private ScaleAnimation scaleBigAnim;
    private ScaleAnimation scaleSmallAnim;
    /**
     * Shared flag checked at each step of the pulse chain; once false, no further animation is
     * started.
     */
    private boolean running;
    /**
     * Counts big scales finished since the last pause; it is reset to 0 when it reaches 2.
     */
    private int repeatCount;
    private String taskTag;

    public TaskTipAnimator(int taskType, Context context, Handler handler, TextView tipButton, TextView tipText) {
        this.taskType = taskType;
        this.context = context;
        this.handler = handler;
        this.tipButton = tipButton;
        this.tipText = tipText;
        initAnimations();
    }

    /**
     * Does nothing unless setTaskTag was given a non-empty tag, the tip is running and the tag
     * matches, so a hide for another task's tag leaves this tip pulsing.
     */
    public void hideTip(String tag) {
        if(TextUtils.isEmpty(taskTag)){
            return;
        }
        if (running && tag.equals(taskTag)) {
            running = false;
            tipText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tips, 0, 0, 0);
            switch (taskType) {
                case 1:
                    tipText.setText(R.string.play_tips);
                    break;
                case 2:
                    tipText.setText(R.string.sign_tips);
                    break;
                // Types 3 and 4 share the same tip text.
                case 3:
                    tipText.setText(R.string.pic_tips);
                    break;
                case 4:
                    tipText.setText(R.string.pic_tips);
                    break;
            }
            tipText.setTextColor(context.getResources().getColor(R.color.gray_12));
            // Both animations are stopped right away instead of at the next animation end.
            tipButton.clearAnimation();
            tipText.clearAnimation();
        }
    }

    public void setTaskTag(String taskTag) {
        this.taskTag = taskTag;
    }

    private void initAnimations() {
        scaleBigAnim = (ScaleAnimation) AnimationUtils.loadAnimation(context, R.anim.scalebig);
        scaleSmallAnim = (ScaleAnimation) AnimationUtils.loadAnimation(context, R.anim.scalesmall);
        scaleBigAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The count goes up before the small scale starts, so repeatCount counts big-small
                // pairs.
                if (running) {
                    repeatCount++;
                    tipButton.startAnimation(scaleSmallAnim);
                }
            }
        });

        scaleSmallAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (running) {
                    // 缩放两次后停顿一段时间再继续
                    if (repeatCount == 2) {
                        // Sequence: big (count 1), small, big (count 2), small, then a 1100 ms
                        // pause with the count reset to 0 before the next big.
                        repeatCount = 0;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again after the delay, so a hideTip during the pause
                                // ends the loop.
                                if (running) {
                                    tipButton.startAnimation(scaleBigAnim);
                                }
                            }
                        }, 1100);
                    } else {
                        tipButton.startAnimation(scaleBigAnim);
                    }
                }
            }
        });
        translateAnim = (TranslateAnimation) AnimationUtils.loadAnimation(context, R.anim.translate);
    }

    public void showTip(Activity activity, String tag) {
        // The button becomes red and clickable, and running is set before the first animation so
        // that the end listeners carry the chain on.
        tipButton.setBackgroundResource(R.drawable.selector_shape_red);
        tipButton.setClickable(true);
        running = true;
        tipText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.red_arrow, 0, 0, 0);
        tipText.setTextColor(context.getResources().getColor(R.color.red));
        switch (taskType) {
            case 1:
                tipText.setText(R.string.play_tips1);
                break;
            case 2:
                tipText.setText(R.string.sign_tips1);
                break;
            case 3:
                tipText.setText(R.string.pic_tips1);
                break;
            case 4:
                tipText.setText(R.string.pic_tips1);
                break;
        }

        tipButton.startAnimation(scaleBigAnim);
        tipText.setVisibility(View.VISIBLE);
        tipText.startAnimation(translateAnim);

        // A new Timer is created on each call and fires only once, then is cancelled, which ends its
        // thread. It runs off the main thread and checks neither running nor the tag.
        final Timer tipTimer = new Timer();
        timer = tipTimer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Logger.log("tag", "to foreground");
                Intent intent = new Intent();
                // Types 1 to 4 open the play, sign, high and pic task detail screens.
                if (taskType == 1) {
                    intent.setClass(context, PlayTaskDetailActivity.class);
                } else if (taskType == 2) {
                    intent.setClass(context, SignTaskInforActivity.class);
                } else if (taskType == 3) {
                    intent.setClass(context, HighTaskInforActivity.class);
                } else if (taskType == 4) {
                    intent.setClass(context, PicTaskInforActivity.class);
                }
                // NEW_TASK is needed because the activity is started through the application
                // context rather than an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppContext.getContext().startActivity(intent);
                tipTimer.cancel();
            }
        }, 1000);
    }
}
