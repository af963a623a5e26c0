/*
 * Holds the ball's size in px, whether half of it is pushed past the edge, and its placement.
 * FloatBallManager reads all three once, when it builds the views.
 */
package games.h365.sdk.floatballwidget.floatball;

/**
 * Size, edge behaviour and placement of the float ball.
 */
public class FloatBallConfig {

    /**
     * Where the ball is placed over the game, mapped to an android.view.Gravity value.
     */
    public enum Gravity {
        /**
         * The only placement offered; FloatBallManager's half-edge shift moves the ball left,
         * which suits this left edge.
         */
        LEFT_BOTTOM(android.view.Gravity.LEFT | android.view.Gravity.BOTTOM);

        private final int value;

        Gravity(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** Ball width and height in px. */
    public final int size;
    /** When true, half of the ball is pushed past the screen edge it sits at. */
    public final boolean hideHalfAtEdge;
    /**
     * Must not be null: FloatBallManager calls getValue on it.
     */
    public final Gravity gravity;

    public FloatBallConfig(int size, boolean hideHalfAtEdge, Gravity gravity) {
        this.size = size;
        this.hideHalfAtEdge = hideHalfAtEdge;
        this.gravity = gravity;
    }
}
