/*
 * Shows a title bar with a back area, an optional back label, a title and a hidden close button.
 * The bar's colour comes from GlobalState or a default red. setup must be called to link the
 * activity, because clicks on the back or close area before that do nothing.
 */
package com.dorsalio.app.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.DensityUtils;

import com.dorsalio.app.config.GlobalState;
import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.one.R;

/**
 * Title bar whose back and close buttons both call handleBack on the activity passed to setup rather
 * than finishing it.
 */
public class ViewTitle extends RelativeLayout {

    private LinearLayout     backLayout;
    private TextView         titleText;
    private TextView         backText;
    private RelativeLayout   navigationBar;
    private RelativeLayout   closeLayout;
    /**
     * Null until setup runs; both click listeners check it before calling handleBack.
     */
    private BaseActivity activity;

    public ViewTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater lif =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        lif.inflate(R.layout.view_title, this);
        initViews();
    }

    private void initViews() {
        navigationBar = findViewById(R.id.navigationbar);
        backLayout = findViewById(R.id.backLL);
        titleText = findViewById(R.id.titleTV);
        backText = findViewById(R.id.backTV);
        backLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(activity!= null){
                    activity.handleBack();
                }
            }
        });
        closeLayout = findViewById(R.id.closeImageView);
        // Hidden from the start; showCloseButton makes it visible in place of the back area.
        closeLayout.setVisibility(GONE);
        closeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(activity!= null){
                    activity.handleBack();
                }
            }
        });
    }
    
    /**
     * Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
     * IllegalArgumentException for text it cannot parse.
     */
    public void setBgColor(String color){
        navigationBar.setBackgroundColor(Color.parseColor(color));
    }
    
    public void setTitle(String str){
        // Null or empty titles become an empty string, which clears the text.
        if (TextUtils.isEmpty(str)) {
            str = "";
        }
        titleText.setText(str);
    }

    public void setup(BaseActivity _activity , String backText , String title) {
        activity = _activity;
        // The extra 15 dp and 12 dp padding is applied only when a back label is shown; when it is
        // hidden, the layout's own padding is kept.
        if (TextUtils.isEmpty(backText)) {
            this.backText.setVisibility(GONE);
        } else {
            this.backText.setVisibility(VISIBLE);
            this.backText.setText(backText);
            this.backLayout.setPadding(DensityUtils.dp2px(15f), 0, DensityUtils.dp2px(12f), 0);
        }
        // Unlike setTitle, the title is set as given, without turning null into an empty string.
        this.titleText.setText(title);
        // A non-empty GlobalState.statusBarColor is used as the bar color and goes through parseColor,
        // so a non-color value there throws.
        if(!TextUtils.isEmpty(GlobalState.statusBarColor)){
            this.setBgColor(GlobalState.statusBarColor);
        }else{
            this.navigationBar.setBackgroundColor(getResources().getColor(R.color.red_f44336));
        }
    }
    
    public void showCloseButton(){
        closeLayout.setVisibility(VISIBLE);
        // INVISIBLE rather than GONE keeps the back area's space, so the title does not shift.
        backLayout.setVisibility(INVISIBLE);
    }
}
