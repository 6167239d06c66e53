package plugin.siren.API;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Utils.Text;

/**
 * The body of a {@link CodexEntry} as written for one reader: an entry's body function fills it
 * with paragraphs, headings, stat lines, notes, dividers and recipes, reading the reader's own
 * state through {@link #getAccessor()} and {@link #getRef()}. String arguments are lang keys.
 */
public final class CodexPage {

    /** The kinds of block a page is made of. */
    public enum Kind { PARAGRAPH, HEADING, STAT, NOTE, DIVIDER, RECIPE }

    /**
     * One block: its text (the label for a stat, the item id for a recipe, empty for a divider)
     * and, for a stat, its value.
     */
    public record Block(@Nonnull Kind kind, @Nonnull Message text, @Nullable Message value) {}

    private final ComponentAccessor<EntityStore> accessor;
    private final Ref<EntityStore> ref;
    private final PlayerRef playerRef;
    private final List<Block> blocks = new ArrayList<>();

    public CodexPage(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                     @Nonnull PlayerRef playerRef) {
        this.accessor = accessor;
        this.ref = ref;
        this.playerRef = playerRef;
    }

    /** A number with at most two decimals and no trailing zeros. */
    @Nonnull
    public static String formatNumber(double value) {
        double rounded = Math.round(value * 100.0) / 100.0;
        if (rounded == Math.rint(rounded)) {
            return String.valueOf((long) rounded);
        }
        return String.valueOf(rounded);
    }

    /** A fraction (0.35) as a percent ("35%"). */
    @Nonnull
    public static String formatPercent(double fraction) {
        return formatNumber(fraction * 100.0) + "%";
    }

    @Nonnull
    public ComponentAccessor<EntityStore> getAccessor() {
        return accessor;
    }

    @Nonnull
    public Ref<EntityStore> getRef() {
        return ref;
    }

    @Nonnull
    public PlayerRef getPlayerRef() {
        return playerRef;
    }

    @Nonnull
    public List<Block> getBlocks() {
        return Collections.unmodifiableList(blocks);
    }

    public CodexPage paragraph(@Nonnull String key) {
        return paragraph(Text.of(key));
    }

    public CodexPage paragraph(@Nonnull Message text) {
        return add(Kind.PARAGRAPH, text, null);
    }

    public CodexPage heading(@Nonnull String key) {
        return heading(Text.of(key));
    }

    public CodexPage heading(@Nonnull Message text) {
        return add(Kind.HEADING, text, null);
    }

    public CodexPage note(@Nonnull String key) {
        return note(Text.of(key));
    }

    public CodexPage note(@Nonnull Message text) {
        return add(Kind.NOTE, text, null);
    }

    /** A note shown only when {@code condition} holds. */
    public CodexPage noteIf(boolean condition, @Nonnull String key) {
        return condition ? note(key) : this;
    }

    public CodexPage noteIf(boolean condition, @Nonnull Message text) {
        return condition ? note(text) : this;
    }

    public CodexPage divider() {
        return add(Kind.DIVIDER, Message.empty(), null);
    }

    /** The crafting recipe of an item. */
    public CodexPage recipe(@Nonnull String itemId) {
        return add(Kind.RECIPE, Message.raw(itemId), null);
    }

    public CodexPage stat(@Nonnull String labelKey, @Nonnull Message value) {
        return stat(Text.of(labelKey), value);
    }

    public CodexPage stat(@Nonnull String labelKey, @Nonnull String value) {
        return stat(Text.of(labelKey), Message.raw(value));
    }

    public CodexPage stat(@Nonnull String labelKey, double value) {
        return stat(Text.of(labelKey), Message.raw(formatNumber(value)));
    }

    public CodexPage stat(@Nonnull Message label, @Nonnull Message value) {
        return add(Kind.STAT, label, value);
    }

    private CodexPage add(@Nonnull Kind kind, @Nonnull Message text, @Nullable Message value) {
        blocks.add(new Block(kind, text, value));
        return this;
    }
}
