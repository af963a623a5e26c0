/*
 * Owns one process-wide float ball and menu. init records the activity and posts buildViews, which
 * builds a round ball and a menu of eight text items inside the activity's content view. Setters
 * only write volatile fields and post refresh; applyState then copies those fields onto the views,
 * so setters may be called before or after the views exist. A ball tap toggles the menu and an
 * item tap closes it; each then calls whichever listener is registered at that moment.
 */
package games.h365.sdk.floatballwidget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import games.h365.sdk.R;
import games.h365.sdk.floatballwidget.floatball.FloatBallConfig;
import games.h365.sdk.floatballwidget.utils.DensityUtil;

/**
 * A round button over the game (the float ball) that opens a vertical menu of eight items.
 *
 * <p>init and setNotificationItemVisibility may be called from a worker thread, so all view work
 * is posted with Activity.runOnUiThread. Text, unread count and item visibility are kept in
 * fields and applied whenever the views are (re)built, so a setter called before the views
 * exist still takes effect.
 */
public class FloatBallManager {

    /**
     * Runs on the UI thread after each ball tap, once the menu has been toggled.
     */
    public interface OnFloatBallClickListener {
        void onClick();
    }

    /**
     * index follows ITEM_LABELS order, from 0 for balance to 7 for notification. The menu is
     * already hidden when this runs.
     */
    public interface OnFloatBallItemClickListener {
        void onClick(View menuItemView, int index);
    }

    private static final String TAG = "FloatBallManager";
    /**
     * Must equal ITEM_LABELS.length; buildViews reads one label for each index below this count.
     */
    private static final int ITEM_COUNT = 8;
    /**
     * Index of the last item, which shares a row with the red dot and can be hidden.
     */
    private static final int NOTIFICATION_INDEX = 7;
    /** Menu labels in item index order. */
    private static final int[] ITEM_LABELS = {
            R.string.float_ball_item_balance,
            R.string.float_ball_item_top_up,
            R.string.float_ball_item_transaction_record,
            R.string.float_ball_item_change_password,
            R.string.float_ball_item_faq,
            R.string.float_ball_item_cs_mail,
            R.string.float_ball_item_notice,
            R.string.float_ball_item_notification,
    };

    private static final FloatBallManager instance = new FloatBallManager();

    // State shared across threads; applied to the views on the UI thread.
    private volatile Activity activity;
    /**
     * volatile makes a worker thread's write visible to the next applyState. No lock is taken, so
     * one applyState may see values from two different setter calls.
     */
    private volatile String balanceText = "";
    private volatile int unreadCount = 0;
    private volatile boolean notificationItemVisible = false;
    /**
     * Reset by every init, so a rebuilt ball stays hidden until show is called again.
     */
    private volatile boolean ballShown = false;
    private volatile OnFloatBallClickListener ballClickListener;
    private volatile OnFloatBallItemClickListener itemClickListener;

    // Views, touched on the UI thread only.
    private TextView ballView;
    private LinearLayout menuView;
    private final TextView[] itemViews = new TextView[ITEM_COUNT];
    private LinearLayout notificationRow;
    private TextView redDotView;

    private FloatBallManager() {
    }

    public static FloatBallManager getInstance() {
        return instance;
    }

    /**
     * Builds the ball and its menu over the activity's content. Any ball built by an earlier init
     * (same or another activity) is removed first. The ball stays hidden until show().
     */
    public void init(final Activity activity, final FloatBallConfig config) {
        // The activity is stored before posting, so setters called right after init already post
        // to the new activity, where their work queues behind buildViews.
        this.activity = activity;
        ballShown = false;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                buildViews(activity, config);
            }
        });
    }

    public void show() {
        // Before init this only stores the flag, and init then resets it to false, so show takes
        // effect only after init.
        ballShown = true;
        refresh();
    }

    public void updateHCoinsBalanceText(String text) {
        // null is stored as "", which shows the bare label. "120" shows the label followed by ":
        // 120".
        balanceText = text == null ? "" : text;
        refresh();
    }

    /**
     * Shows count on the notification item's red dot; a count above 0 also shows the item, while
     * a count of 0 or less hides the dot, and the item unless it was made visible.
     */
    public void setNotificationItemRedDot(int count) {
        // Negative counts are stored as given and act like 0.
        unreadCount = count;
        refresh();
    }

    public void setNotificationItemVisibility(boolean visible) {
        // This is only one of two inputs: the item still shows while the unread count is above 0,
        // even if this is false.
        notificationItemVisible = visible;
        refresh();
    }

    public void setOnFloatBallClickListener(OnFloatBallClickListener listener) {
        // Read at tap time, so a listener set after init still takes effect. With null, a tap only
        // toggles the menu.
        ballClickListener = listener;
    }

    public void setOnFloatBallItemClickListener(OnFloatBallItemClickListener listener) {
        itemClickListener = listener;
    }

    /** Applies the stored state to the views on the UI thread; does nothing before init. */
    private void refresh() {
        // A local copy, so the null check and the post use the same activity even if init swaps it
        // meanwhile.
        Activity current = activity;
        if (current != null) {
            current.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    applyState();
                }
            });
        }
    }

    private void applyState() {
        // Nothing to update before the first build; buildViews calls this itself once the views
        // exist.
        if (ballView == null) {
            return;
        }
        ballView.setVisibility(ballShown ? View.VISIBLE : View.GONE);

        String label = ballView.getContext().getString(ITEM_LABELS[0]);
        String balance = balanceText;
        itemViews[0].setText(balance.isEmpty() ? label : label + ": " + balance);

        // Read once, so the dot text, the dot visibility and the row visibility agree even if the
        // count changes meanwhile.
        int count = unreadCount;
        redDotView.setText(String.valueOf(count));
        redDotView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);

        // With visible false and count 3 the row shows; with false and 0 it hides; with true and 0
        // it shows without a dot.
        int visibility = notificationItemVisible || count > 0 ? View.VISIBLE : View.GONE;
        notificationRow.setVisibility(visibility);
        itemViews[NOTIFICATION_INDEX].setVisibility(visibility);
    }

    private void buildViews(Activity activity, FloatBallConfig config) {
        // Drops the previous ball and menu first, so repeated init never stacks views.
        removeViews();
        ViewGroup content = activity.findViewById(android.R.id.content);

        int gravity = config.gravity.getValue();
        // 10 dp in px, used for item padding, the menu's corner radius and the dot margin; at
        // density 3 that is 30 px.
        int padding = DensityUtil.dip2px(activity, 10);

        GradientDrawable ballBackground = new GradientDrawable();
        ballBackground.setShape(GradientDrawable.OVAL);
        ballBackground.setColor(Color.parseColor("#E65100"));
        ballView = new TextView(activity);
        ballView.setTag("float_ball");
        ballView.setText(R.string.float_ball);
        ballView.setTextColor(Color.WHITE);
        ballView.setGravity(Gravity.CENTER);
        ballView.setBackground(ballBackground);
        ballView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBallClick();
            }
        });
        if (config.hideHalfAtEdge) {
            // Push half of the ball past the left edge it is placed at.
            ballView.setTranslationX(-config.size / 2f);
        }
        // config.size is taken as px for both width and height, and gravity pins the ball to its
        // corner.
        content.addView(ballView, new FrameLayout.LayoutParams(config.size, config.size, gravity));

        GradientDrawable menuBackground = new GradientDrawable();
        menuBackground.setColor(Color.parseColor("#E6212121"));
        menuBackground.setCornerRadius(padding);
        menuView = new LinearLayout(activity);
        menuView.setTag("float_ball_menu");
        menuView.setOrientation(LinearLayout.VERTICAL);
        menuView.setBackground(menuBackground);
        menuView.setVisibility(View.GONE);
        for (int i = 0; i < ITEM_COUNT; i++) {
            TextView item = new TextView(activity);
            item.setTag("float_ball_item_" + i);
            item.setText(ITEM_LABELS[i]);
            item.setTextColor(Color.WHITE);
            item.setPadding(padding, padding, padding, padding);
            final int index = i;
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(v, index);
                }
            });
            itemViews[i] = item;
            if (i == NOTIFICATION_INDEX) {
                menuView.addView(buildNotificationRow(activity, item, padding));
            } else {
                menuView.addView(item);
            }
        }
        // The menu sits just above the ball.
        FrameLayout.LayoutParams menuParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity);
        // A bottom margin equal to the ball's size lifts the menu to the ball's top edge, so a 150
        // px ball puts the menu 150 px up. The ball's half-edge shift is not applied to the menu.
        menuParams.bottomMargin = config.size;
        content.addView(menuView, menuParams);

        applyState();
    }

    /** Row holding the notification item and its red dot with the unread count. */
    private LinearLayout buildNotificationRow(Activity activity, TextView item, int padding) {
        GradientDrawable redDotBackground = new GradientDrawable();
        redDotBackground.setShape(GradientDrawable.OVAL);
        redDotBackground.setColor(Color.RED);
        redDotView = new TextView(activity);
        redDotView.setTag("float_ball_red_dot");
        redDotView.setTextColor(Color.WHITE);
        redDotView.setGravity(Gravity.CENTER);
        redDotView.setBackground(redDotBackground);
        redDotView.setPadding(padding / 2, 0, padding / 2, 0);

        notificationRow = new LinearLayout(activity);
        notificationRow.setOrientation(LinearLayout.HORIZONTAL);
        notificationRow.setGravity(Gravity.CENTER_VERTICAL);
        notificationRow.addView(item);
        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dotParams.rightMargin = padding;
        notificationRow.addView(redDotView, dotParams);
        return notificationRow;
    }

    private void removeViews() {
        // Each view is removed from whatever parent holds it, so this still works when the earlier
        // build used another activity.
        for (View view : new View[]{ballView, menuView}) {
            if (view != null && view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
        // Only the ball and menu are cleared. itemViews, the row and the dot keep pointing at the
        // detached views until buildViews replaces them.
        ballView = null;
        menuView = null;
    }

    private void onBallClick() {
        // A second tap hides the menu again; the listener runs after the toggle either way.
        menuView.setVisibility(menuView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        OnFloatBallClickListener listener = ballClickListener;
        if (listener != null) {
            listener.onClick();
        }
    }

    private void onItemClick(View view, int index) {
        Log.i(TAG, "menu item clicked : " + index);
        menuView.setVisibility(View.GONE);
        OnFloatBallItemClickListener listener = itemClickListener;
        if (listener != null) {
            listener.onClick(view, index);
        }
    }
}
