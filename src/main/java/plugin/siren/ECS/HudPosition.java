package plugin.siren.ECS;

import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.Value;

import javax.annotation.Nullable;

/**
 * Four-corner anchor for HUD panels. {@link #toAnchor(int)} builds the matching {@link Anchor}.
 */
public enum HudPosition {

    TOP_LEFT("Top-Left"),
    TOP_RIGHT("Top-Right"),
    BOTTOM_LEFT("Bottom-Left"),
    BOTTOM_RIGHT("Bottom-Right");

    /** Distance from the anchored screen edge to the panel, in UI pixels. */
    private static final int MARGIN = 20;
    /** Fixed panel width. */
    private static final int WIDTH = 360;

    public static final int BASE_HEIGHT = 76;
    public static final int BLOCK_HEIGHT = 34;
    public static final int TIGHT_LINE_HEIGHT = 17;
    public static final int LINE_HEIGHT = 21;
    public static final int SENSE_PRECISE_HEIGHT = 30;

    public static final int NUDGE_STEP = 20;
    /** Farthest a panel may be nudged from its corner. */
    public static final int MAX_OFFSET = 400;

    private final String displayName;

    HudPosition(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Builds an {@link Anchor} for a panel of the given height at this position.
     */
    public Anchor toAnchor(int height) {
        return toAnchor(height, 0, 0);
    }

    /** {@link #toAnchor(int)} with the panel shifted {@code offsetX}/{@code offsetY} from its corner */
    public Anchor toAnchor(int height, int offsetX, int offsetY) {
        Anchor anchor = new Anchor();
        anchor.setWidth(Value.of(WIDTH));
        anchor.setHeight(Value.of(height));
        int left = MARGIN + offsetX;
        int top = MARGIN + offsetY;
        switch (this) {
            case TOP_LEFT -> {
                anchor.setTop(Value.of(top));
                anchor.setLeft(Value.of(left));
            }
            case TOP_RIGHT -> {
                anchor.setTop(Value.of(top));
                anchor.setRight(Value.of(left));
            }
            case BOTTOM_LEFT -> {
                anchor.setBottom(Value.of(top));
                anchor.setLeft(Value.of(left));
            }
            case BOTTOM_RIGHT -> {
                anchor.setBottom(Value.of(top));
                anchor.setRight(Value.of(left));
            }
        }
        return anchor;
    }

    /**
     * Whether the panel is anchored to a bottom corner ({@link #BOTTOM_LEFT}/{@link #BOTTOM_RIGHT}).
     */
    public boolean isBottomAnchored() {
        return this == BOTTOM_LEFT || this == BOTTOM_RIGHT;
    }

    /** Clamps an anchor offset to the allowed nudge range. */
    public static int clampOffset(int offset) {
        return Math.max(-MARGIN, Math.min(MAX_OFFSET, offset));
    }

    /**
     * Looks up a value by name, case-insensitively; null if absent or unknown.
     */
    @Nullable
    public static HudPosition fromName(@Nullable String name) {
        if (name == null) {
            return null;
        }
        for (HudPosition pos : values()) {
            if (pos.name().equalsIgnoreCase(name)) {
                return pos;
            }
        }
        return null;
    }
}
