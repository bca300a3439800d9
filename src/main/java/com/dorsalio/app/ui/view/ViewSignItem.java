/*
 * Shows one row of a daily sign-in list: a day label, and, depending on the item's State, a reward
 * amount or an in-progress marker. The last row hides its divider.
 */
package com.dorsalio.app.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorsalio.app.model.tagTaskDetailInfo;
import com.dorsalio.app.one.R;

public class ViewSignItem extends RelativeLayout {

    private LinearLayout gold;
    private TextView rmb;
    private ImageView divider;
    private TextView dayIndex;
    private int grayColor;
    private int blackColor;
    private TextView doing;

    public ViewSignItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only this constructor inflates the row layout; setData needs its child views, so rows built
     * through the XML constructor cannot use it.
     */
    public ViewSignItem(Context context) {
        super(context);
        LayoutInflater lif =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        lif.inflate(R.layout.signlist_item, this);
        initViews();
    }

    private void initViews() {
        dayIndex = findViewById(R.id.dayIndex);
        gold = findViewById(R.id.gold);
        rmb = findViewById(R.id.rmb);
        doing = findViewById(R.id.doing);
        divider = findViewById(R.id.divider);
        // Both colours are resolved once here and reused for every setData call.
        grayColor = getResources().getColor(R.color.gray_12);
        blackColor = getResources().getColor(R.color.black);
    }

    public void setData(tagTaskDetailInfo.tagSignItem data, boolean isLast) {
        dayIndex.setText("第" + data.SignDay + "天签到");
        if (isLast) {
            divider.setVisibility(View.GONE);
        }
        // State -1 and State 2 give a grey label with nothing else. State 0 gives a grey label
        // plus the reward from SignFee. State 1 gives a black label plus the in-progress marker.
        // Any other value leaves the views as they were.
        switch (data.State) {
            case -1:
                dayIndex.setTextColor(grayColor);
                gold.setVisibility(View.GONE);
                doing.setVisibility(View.GONE);
                break;
            case 0:
                dayIndex.setTextColor(grayColor);
                gold.setVisibility(View.VISIBLE);
                rmb.setText(data.SignFee);
                doing.setVisibility(View.GONE);
                break;
            case 1:
                dayIndex.setTextColor(blackColor);
                gold.setVisibility(View.GONE);
                doing.setVisibility(View.VISIBLE);
                break;
            case 2:
                dayIndex.setTextColor(grayColor);
                gold.setVisibility(View.GONE);
                doing.setVisibility(View.GONE);
                break;

            default:
                break;
        }
    }

}
