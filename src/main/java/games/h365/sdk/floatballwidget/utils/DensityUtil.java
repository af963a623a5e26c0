/*
 * Converts density-independent sizes to pixels; 10 dp at density 2.625 gives (int)(26.25 + 0.5) =
 * 26 px.
 */
package games.h365.sdk.floatballwidget.utils;

import android.content.Context;

public class DensityUtil {

    /**
     * Converts dp to px with the screen density, rounded to the nearest pixel.
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
