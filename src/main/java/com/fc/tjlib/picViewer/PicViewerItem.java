package com.fc.tjlib.picViewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.image.ImageApi;
import app.image.listener.ImageListener;
import app.util.ResourceUtil;

public class PicViewerItem extends RelativeLayout {

    private PicInfo info;
    private ImageView image;
    private boolean loaded;
    private int minBackgroundHeight;
    private int minBackgroundWidth;
    private TextView loadingText;

    public PicViewerItem(Context context, final PicViewer bigImgViewer, PicInfo info, int minBackgroundHeight, int minBackgroundWidth) {
        super(context);

        // Crossed on purpose: every caller passes the screen's width (GlobalState.screenWidth) as
        // minBackgroundHeight and its height (GlobalState.screenHeight) as minBackgroundWidth, so
        // fitSize gets the box the right way up.
        this.minBackgroundHeight = minBackgroundWidth;
        this.minBackgroundWidth = minBackgroundHeight;
        this.info = info;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(ResourceUtil.getInstance().getLayoutId("fc_view_pic_viewer_item"), this);

        image = (ImageView) findViewById(ResourceUtil.getInstance().getViewId("pic"));
        loadingText = (TextView) findViewById(ResourceUtil.getInstance().getViewId("loading"));
        RelativeLayout rl = (RelativeLayout) findViewById(ResourceUtil.getInstance().getViewId("rl"));
        rl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                bigImgViewer.dismiss();
            }
        });

        fitSize();
    }


    /**
     * Scales the picture's aspect ratio to fit the target box. For example, a box of toW=1080,
     * toH=1920 with an 800x600 image: 1920/1080 ≈ 1.78 > 600/800 = 0.75, so width stays 1080 and
     * height becomes 600*1080/800 = 810. The picture's width and height must be non-zero for the
     * ratios to mean anything.
     */
    private void fitSize() {
        int w = info.width;
        int h = info.height;

        int toW = minBackgroundWidth;
        int toH = minBackgroundHeight;

        // 按图片比例缩放，使其适应目标区域
        if ((toH * 1.0) / toW > (h * 1.0) / w) {
            double imgH = h * ((toW * 1.0) / w);
            toH = (int) imgH;
        } else {
            double imgW = w * ((toH * 1.0) / h);
            toW = (int) imgW;
        }

        setWH(toH, toW);
    }


    public void setPic(Bitmap bitmap) {
        // FIT_XY stretches the bitmap to the size already set by fitSize, so the bitmap's own
        // ratio is not kept.
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        image.setImageBitmap(bitmap);
    }

    public void setWH(int h, int w) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) image.getLayoutParams();
        lp.height = h;
        lp.width = w;
        image.setLayoutParams(lp);
    }


    public void loadImage() {
        // Loaded is set only on success, so a failed load is retried the next time this page is
        // selected. The loading text stays visible after a failure.
        if (!loaded) {
            ImageApi.loadImage(info.url, image, new ImageListener() {
                @Override
                public void onLoaded(String imageUri, View view, Bitmap bitmap) {
                    loaded = true;
                    setPic(bitmap);
                    loadingText.setVisibility(View.GONE);
                }

                @Override
                public void onFailed(String imageUri, View view, String reason) {

                }
            });
        }
    }
}
