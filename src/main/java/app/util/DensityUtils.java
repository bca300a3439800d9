package app.util;

import android.content.res.Resources;

import com.fc.tjlib.base.AppContext;

public class DensityUtils {

    /**
     * dp to pixels with the screen's density, rounded.
     */
    public static int dp2px(float dp) {
        Resources res = AppContext.getContext() != null ? AppContext.getContext().getResources() : Resources.getSystem();
        // Adding 0.5 rounds to the nearest pixel: 10 dp at density 2.75 is 27.5, which becomes 28.
        return (int) (dp * res.getDisplayMetrics().density + 0.5f);
    }
}
