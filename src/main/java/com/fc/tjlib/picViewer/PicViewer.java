/*
 * Shows a full-screen, swipeable overlay of pictures on top of an Activity. The constructor
 * inflates the layout and attaches itself to the activity's content. setupViews then builds one
 * PicViewerItem per picture, wires them into a ViewPager, and loads the starting page. Images load
 * lazily: only the selected page's item is asked to load, through loadItem. hide and dismiss play
 * a zoom-out animation and end in GONE. showAt makes the overlay visible again at a chosen index.
 */
package com.fc.tjlib.picViewer;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

public class PicViewer extends RelativeLayout {

    private Activity activity;
    private List<PicInfo> pics;
    private TextView tip;
    private ViewPager viewPager;
    /**
     * Parallel to views, kept with the concrete type so loadItem can call loadImage by index.
     */
    private PicViewerItem items[];
    private ArrayList<View> views;
    private int currentIndex;
    private int count;

    public PicViewer(Activity activity, List<PicInfo> pics, int currentIndex, int minBackgroundWidth, int minBackgroundHeight) {
        super(activity);

        // With a null or empty list nothing is inflated or attached, and the fields stay null.
        // Only a non-empty list yields a usable viewer.
        if (pics != null && pics.size() >= 1) {

            this.activity = activity;
            this.count = pics.size();
            // An out-of-range start falls back to the first page; for example, 3 pictures with
            // currentIndex 5 gives 0.
            this.currentIndex = (currentIndex < this.count) ? currentIndex : 0;
            this.pics = pics;

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(ResourceUtil.getInstance().getLayoutId("fc_view_pic_viewer"), this);

            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // Attaching here puts the overlay over the activity's existing content at full size,
            // so no caller has to add it.
            activity.addContentView(this, lp);


            setupViews(minBackgroundWidth, minBackgroundHeight);

            RelativeLayout rootLayout = findViewById(ResourceUtil.getInstance().getViewId("root"));
            // Tapping the background outside the pages closes the overlay.
            rootLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide();
                }
            });

            Animation anim = AnimationUtils.loadAnimation(activity, ResourceUtil.getInstance().getAnimId("activity_zoom_in"));
            this.startAnimation(anim);
        }
    }

    private void hide() {
        Animation anim = AnimationUtils.loadAnimation(getContext(), ResourceUtil.getInstance().getAnimId("activity_zoom_out"));
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                PicViewer.this.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

        });

        this.startAnimation(anim);
    }

    /**
     * Returns true only if the overlay was visible and a hide was started, so a caller can tell
     * whether the request was handled.
     */
    public boolean dismiss() {
        if (isShowing()) {
            hide();
            return true;
        }
        return false;
    }

    private boolean isShowing() {
        return getVisibility() == View.VISIBLE;
    }

    private void updateTip(int index) {
        // Positions are shown 1-based; index 0 of 3 reads "1/3".
        tip.setText((index + 1) + "/" + this.count);
    }

    public void showAt(int index) {
        // The page is set without smooth scrolling. loadItem is also called directly because
        // onPageSelected does not fire when the index is already current.
        this.viewPager.setCurrentItem(index, false);
        loadItem(index);
        this.setVisibility(View.VISIBLE);
        // The view is reused rather than rebuilt, so reopening only replays the zoom-in.
        Animation anim = AnimationUtils.loadAnimation(activity, ResourceUtil.getInstance().getAnimId("activity_zoom_in"));
        this.startAnimation(anim);
    }

    private void setupViews(int minBackgroundWidth, int minBackgroundHeight) {
        tip = findViewById(ResourceUtil.getInstance().getViewId("tip"));
        viewPager = findViewById(ResourceUtil.getInstance().getViewId("viewPager"));

        views = new ArrayList<View>();

        // This is always true when reached, because the constructor only calls setupViews for
        // non-empty lists.
        if (count > 0) {
            items = new PicViewerItem[count];

            // The counter is hidden for a single picture and otherwise starts at the initial page.
            if (count <= 1) {
                tip.setVisibility(View.GONE);
            } else {
                tip.setText((currentIndex + 1) + "/" + count);
            }

            for (int i = 0; i < count; i++) {
                // Every page is built up front with the shared minimum size, but no image is
                // fetched yet.
                items[i] = new PicViewerItem(getContext(), PicViewer.this, pics.get(i), minBackgroundWidth, minBackgroundHeight);
                views.add(items[i]);
            }

            // 设置ViewPager页面集合，并显示当前页面
            viewPager.setAdapter(new PicPagerAdapter(views));
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float offset, int pxOffset) {
                }

                @Override
                public void onPageSelected(int index) {
                    // Each time the user lands on a page, the counter is updated and that page's
                    // image is fetched.
                    updateTip(index);
                    loadItem(index);
                }

                @Override
                public void onPageScrollStateChanged(int i) {
                }
            });
            // The initial page is loaded explicitly as well, since selecting it may not trigger
            // onPageSelected.
            viewPager.setCurrentItem(currentIndex);
            loadItem(currentIndex);

        }
    }

    /**
     * Repeat calls are cheap because the item skips the fetch once an image has loaded.
     */
    private void loadItem(int index) {
        PicViewerItem item = items[index];
        item.loadImage();
    }


}
