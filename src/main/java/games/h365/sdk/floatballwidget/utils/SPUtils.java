/*
 * Clears the SharedPreferences file the float ball uses. apply writes to disk in the background,
 * but the in-memory copy is cleared at once, so a read in the same process right after clear
 * already sees it empty.
 */
package games.h365.sdk.floatballwidget.utils;

import android.content.Context;
import android.util.Log;

public class SPUtils {
    private static final String TAG = "SPUtils";
    /** SharedPreferences file reserved for the float ball's saved state. */
    private static final String FILE_NAME = "float_ball";

    /**
     * Removes every value stored in the float ball's SharedPreferences file.
     */
    public static void clear(Context context) {
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit().clear().apply();
        Log.i(TAG, "float ball preferences cleared");
    }
}
