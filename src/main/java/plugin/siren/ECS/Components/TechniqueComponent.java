package plugin.siren.ECS.Components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Technique.HotkeyKey;
import plugin.siren.ECS.Technique.HotkeyModifier;

public class TechniqueComponent implements Component<EntityStore> {
    /**
     * Every field is stored as a string except the active index. The setters only store raw state,
     * and migration plus the one-preset guarantee run lazily on first access, so the order in
     * which fields are decoded does not matter.
     */
    public static final BuilderCodec<TechniqueComponent> CODEC = BuilderCodec.builder(TechniqueComponent.class, TechniqueComponent::new)
            .append(new KeyedCodec<>("Cooldowns", Codec.STRING), TechniqueComponent::setCooldownsString, TechniqueComponent::getCooldownsString).add()
            .append(new KeyedCodec<>("CooldownDurations", Codec.STRING), TechniqueComponent::setCooldownDurationsString, TechniqueComponent::getCooldownDurationsString).add()
            .append(new KeyedCodec<>("Learned", Codec.STRING), TechniqueComponent::setLearnedString, TechniqueComponent::getLearnedString).add()
            .append(new KeyedCodec<>("Binds", Codec.STRING), TechniqueComponent::setBindsString, TechniqueComponent::getBindsString).add()
            .append(new KeyedCodec<>("Presets", Codec.STRING), TechniqueComponent::setPresetsString, TechniqueComponent::getPresetsString).add()
            .append(new KeyedCodec<>("Active-Preset", Codec.INTEGER), TechniqueComponent::setActivePresetString, TechniqueComponent::getActivePresetString).add()
            .build();

    /** Number of technique hotbar slots. */
    public static final int BIND_COUNT = 4;

    /** Default keys for the bind slots of a newly created preset. */
    private static final HotkeyKey[] DEFAULT_BIND_KEYS =
            { HotkeyKey.KEY_6, HotkeyKey.KEY_7, HotkeyKey.KEY_8, HotkeyKey.KEY_9 };

    /**
     * Named snapshot (preset) of a bind bar that a player cycles between.
     *
     * <p>Each preset is a complete, independent bind bar, not a diff over a
     * shared base; every read goes through {@link #active()}.
     */
    public static final class Preset {
        private String name;
        private final HotkeyModifier[] modifiers = new HotkeyModifier[BIND_COUNT];
        /**
         * Cloned so that editing one preset's keys never changes the shared defaults or another
         * preset.
         */
        private final HotkeyKey[] keys = DEFAULT_BIND_KEYS.clone();
        private final String[] techniques = new String[BIND_COUNT];

        /**
         * Techniques start as null, meaning empty slots, with NONE modifiers and the default keys.
         */
        Preset(@Nonnull String name) {
            this.name = name;
            Arrays.fill(modifiers, HotkeyModifier.NONE);
        }

        /**
         * Copies the arrays so the new preset shares no state with other.
         */
        Preset(@Nonnull Preset other) {
            this.name = other.name;
            System.arraycopy(other.modifiers, 0, modifiers, 0, BIND_COUNT);
            System.arraycopy(other.keys, 0, keys, 0, BIND_COUNT);
            System.arraycopy(other.techniques, 0, techniques, 0, BIND_COUNT);
        }

        /** The player-facing label of this preset. */
        @Nonnull
        public String getName() {
            return name;
        }
    }

    public static final int DEFAULT_MAX_PRESETS = 3;
    /** Upper bound on the number of presets read back from a saved Presets blob. */
    public static final int PRESET_CEILING = 8;

    private final Map<String, Long> lastUsedMillis = new HashMap<>();
    /** Duration (seconds) each technique's cooldown lasted from its last use. */
    private final Map<String, Float> lastCooldownSeconds = new HashMap<>();
    /** Technique IDs the player has learned. */
    private final Set<String> learned = new LinkedHashSet<>();
    /** Ordered presets; always at least one once initialised. */
    private final List<Preset> presets = new ArrayList<>();
    /** Index into {@link #presets} of the bar the hotbar actually reads. */
    private int activePreset;

    /**
     * Flat bind bar from a save without presets. Kept as a raw string and
     * absorbed into the first preset by {@link #ensurePresets()}.
     */
    private String legacyBinds;
    /** Whether {@link #setPresetsString} ran, to tell "absent" from "explicitly empty". */
    private boolean presetsDecoded;

    public static ComponentType<EntityStore, TechniqueComponent> getComponentType() {
        return Cultivation.get().getTechniqueComponentType();
    }

    public TechniqueComponent() {}

    /**
     * Presets are copied one by one because their arrays are mutable; sharing them would let edits
     * to the clone change this component.
     */
    public TechniqueComponent(TechniqueComponent other) {
        this.lastUsedMillis.putAll(other.lastUsedMillis);
        this.lastCooldownSeconds.putAll(other.lastCooldownSeconds);
        this.learned.addAll(other.learned);
        for (Preset preset : other.presets) {
            this.presets.add(new Preset(preset));
        }
        this.activePreset = other.activePreset;
        this.legacyBinds = other.legacyBinds;
        this.presetsDecoded = other.presetsDecoded;
    }

    @Nullable
    @Override
    public Component<EntityStore> clone() {
        return new TechniqueComponent(this);
    }

    /** @return the time in milliseconds of the technique's last use, or {@code 0} if never used. */
    public long getLastUsedMillis(String techniqueId) {
        // 0 also stands for "never used".
        return this.lastUsedMillis.getOrDefault(techniqueId, 0L);
    }

    public void setLastUsedMillis(String techniqueId, long millis) {
        this.lastUsedMillis.put(techniqueId, millis);
    }

    /**
     * @return the cooldown (seconds) the technique had when last used, or
     *         {@code fallback} if it has never been recorded.
     */
    public float getLastCooldownSeconds(String techniqueId, float fallback) {
        Float stored = this.lastCooldownSeconds.get(techniqueId);
        return stored == null ? fallback : stored;
    }

    public void setLastCooldownSeconds(String techniqueId, float seconds) {
        this.lastCooldownSeconds.put(techniqueId, seconds);
    }

    public boolean hasLearned(String techniqueId) {
        return this.learned.contains(techniqueId);
    }

    /** Marks a technique as learned. @return {@code true} if this changed anything. */
    public boolean learn(String techniqueId) {
        return this.learned.add(techniqueId);
    }

    /** Forgets a technique. @return {@code true} if it had been learned. */
    public boolean forget(String techniqueId) {
        return this.learned.remove(techniqueId);
    }

    public Set<String> getLearnedTechniqueIds() {
        return Collections.unmodifiableSet(this.learned);
    }

    // ===== Presets =====

    /** Lazily creates the first preset, absorbing a pre-preset flat bar on the way. */
    private void ensurePresets() {
        // The list is non-empty after the first call, so the migration below runs at most once.
        if (!this.presets.isEmpty()) {
            return;
        }
        Preset first = new Preset(defaultPresetName(0));
        this.presets.add(first);
        // Old saves stored the bar flat: keep their binds as the first preset,
        // but only when no Presets blob was read.
        if (!presetsDecoded && legacyBinds != null && !legacyBinds.isBlank()) {
            applyBindsString(first, legacyBinds);
        }
        // Cleared so the flat bar is absorbed at most once. If a later setPresetsString empties
        // the list, a plain default preset is created and the old binds are not applied again.
        legacyBinds = null;
    }

    @Nonnull
    private static String defaultPresetName(int index) {
        return "Preset " + (index + 1);
    }

    /** The preset the hotbar currently reads. Every bind getter funnels through this. */
    @Nonnull
    private Preset active() {
        ensurePresets();
        // The saved index is only checked for negatives, and a blob may hold fewer presets than it
        // pointed at, so an out-of-range index falls back to the first preset.
        if (this.activePreset < 0 || this.activePreset >= this.presets.size()) {
            this.activePreset = 0;
        }
        return this.presets.get(this.activePreset);
    }

    @Nonnull
    public List<Preset> getPresets() {
        ensurePresets();
        return Collections.unmodifiableList(this.presets);
    }

    public int getPresetCount() {
        ensurePresets();
        return this.presets.size();
    }

    public int getActivePresetIndex() {
        ensurePresets();
        return this.activePreset;
    }

    @Nonnull
    public String getActivePresetName() {
        return active().getName();
    }

    public boolean setActivePreset(int index) {
        ensurePresets();
        if (index < 0 || index >= this.presets.size()) {
            return false;
        }
        this.activePreset = index;
        return true;
    }

    /** Advances to the next preset, wrapping around. @return the new active name. */
    @Nonnull
    public String cyclePreset() {
        ensurePresets();
        // Wraps after the last preset: with three presets, index 2 becomes 0.
        this.activePreset = (this.activePreset + 1) % this.presets.size();
        return active().getName();
    }

    /**
     * Adds a new preset with default binds.
     *
     * @return the new preset's index, or {@code -1} if the cap is reached
     */
    public int addPreset(@Nullable String name) {
        ensurePresets();
        // The runtime cap comes from CultivationAPI; PRESET_CEILING only limits what a load
        // accepts.
        if (this.presets.size() >= CultivationAPI.getMaxTechniquePresets()) {
            return -1;
        }
        String cleaned = sanitisePresetName(name);
        // The default name uses the count before adding, so with two presets the new one is
        // "Preset 3". Names are not checked for uniqueness.
        this.presets.add(new Preset(cleaned.isEmpty() ? defaultPresetName(this.presets.size()) : cleaned));
        return this.presets.size() - 1;
    }

    /** Deletes a preset. @return {@code false} if it is the last one or out of range. */
    public boolean removePreset(int index) {
        ensurePresets();
        if (this.presets.size() <= 1 || index < 0 || index >= this.presets.size()) {
            return false;
        }
        this.presets.remove(index);
        // Keeps the same preset active when an earlier one is removed. Removing the active preset
        // itself moves the index to its successor, or to the new last preset: with [A, B, C] and
        // index 2 active, removing index 2 makes index 1 active.
        if (index < this.activePreset) {
            this.activePreset--;
        } else if (this.activePreset >= this.presets.size()) {
            this.activePreset = this.presets.size() - 1;
        }
        return true;
    }

    public boolean renameActivePreset(@Nullable String name) {
        String cleaned = sanitisePresetName(name);
        // A name that is empty after sanitising is rejected rather than blanking the label.
        if (cleaned.isEmpty()) {
            return false;
        }
        active().name = cleaned;
        return true;
    }

    @Nonnull
    private static String sanitisePresetName(@Nullable String name) {
        if (name == null) {
            return "";
        }
        // Preset names live inside the ';'- and '|'-separated Presets blob, so
        // those separators -- and ',' ':' used by the inner encoding -- have to
        // be flattened or a named preset would corrupt the whole bar.
        String cleaned = name.replace(';', ' ').replace('|', ' ')
                .replace(',', ' ').replace(':', ' ').trim();
        // Capped at 24 characters after separators are replaced and the ends trimmed. A name made
        // only of separators or spaces becomes empty.
        return cleaned.length() > 24 ? cleaned.substring(0, 24) : cleaned;
    }

    /** @return the {@link HotkeyKey} bound to slot {@code index}, or the first default key for an invalid index. */
    @Nonnull
    public HotkeyKey getBindKey(int index) {
        return isValidIndex(index) ? active().keys[index] : DEFAULT_BIND_KEYS[0];
    }

    public void setBindKey(int index, @Nullable HotkeyKey key) {
        if (!isValidIndex(index) || key == null) {
            return;
        }
        // Must run before the assignment below, because the clashing slot receives this slot's
        // current key, which the assignment then overwrites. With slot 0 on ALT+KEY_6 and slot 1
        // on ALT+KEY_7, moving slot 0 to KEY_7 leaves slot 1 on ALT+KEY_6.
        swapAwayDuplicate(index, active().modifiers[index], key);
        active().keys[index] = key;
    }

    /** @return the {@link HotkeyModifier} that must be held to activate slot {@code index}. */
    @Nonnull
    public HotkeyModifier getBindModifier(int index) {
        return isValidIndex(index) ? active().modifiers[index] : HotkeyModifier.NONE;
    }

    public void setBindModifier(int index, @Nullable HotkeyModifier modifier) {
        if (!isValidIndex(index) || modifier == null) {
            return;
        }
        // Same ordering as in setBindKey: the clashing slot receives this slot's current modifier,
        // so the swap must happen before that modifier is replaced.
        swapAwayDuplicate(index, modifier, active().keys[index]);
        active().modifiers[index] = modifier;
    }

    /**
     * If the upcoming {@code (modifier, key)} combo for slot {@code index} is
     * already held by another slot, gives that slot the modifier and key slot
     * {@code index} is about to leave behind, so no two slots share a combo.
     * Does nothing when {@code modifier} is disabled.
     */
    private void swapAwayDuplicate(int index, @Nonnull HotkeyModifier modifier, @Nonnull HotkeyKey key) {
        // With a disabled modifier, uniqueness is not enforced, so several slots may share that
        // combo.
        if (modifier.isDisabled()) {
            return;
        }
        Preset preset = active();
        for (int otherIndex = 0; otherIndex < BIND_COUNT; otherIndex++) {
            if (otherIndex == index) {
                continue;
            }
            if (preset.modifiers[otherIndex] == modifier && preset.keys[otherIndex] == key) {
                preset.modifiers[otherIndex] = preset.modifiers[index];
                preset.keys[otherIndex] = preset.keys[index];
                // Stops at the first match: if combos were unique before, at most one other slot
                // can clash.
                return;
            }
        }
    }

    /**
     * @return the technique id bound to slot {@code index}, or {@code null}
     *         if the slot is empty.
     */
    @Nullable
    public String getBindTechnique(int index) {
        return isValidIndex(index) ? active().techniques[index] : null;
    }

    /**
     * Binds slot {@code index} to a technique, or clears it with
     * {@code null}. The technique is removed from any other slot holding it.
     * Clearing a slot resets its modifier to {@link HotkeyModifier#NONE};
     * binding a technique replaces a disabled modifier with
     * {@link HotkeyModifier#ALT}.
     */
    public void setBindTechnique(int index, @Nullable String techniqueId) {
        if (!isValidIndex(index)) {
            return;
        }
        Preset preset = active();
        // Blank ids clear the slot. Other ids are trimmed, so padded ids match stored ones when
        // duplicates are removed.
        String normalised = techniqueId == null || techniqueId.isBlank() ? null : techniqueId.trim();
        if (normalised != null) {
            for (int otherIndex = 0; otherIndex < BIND_COUNT; otherIndex++) {
                if (otherIndex != index && normalised.equals(preset.techniques[otherIndex])) {
                    preset.techniques[otherIndex] = null;
                    // The slot losing the technique becomes empty, so it follows the empty-slot
                    // rule and drops to NONE.
                    preset.modifiers[otherIndex] = HotkeyModifier.NONE;
                }
            }
        }
        preset.techniques[index] = normalised;
        if (normalised == null) {
            preset.modifiers[index] = HotkeyModifier.NONE;
        } else if (preset.modifiers[index].isDisabled()) {
            preset.modifiers[index] = HotkeyModifier.ALT;
        }
    }

    /**
     * Reverse lookup: which technique the {@code (modifier, key)} combo is
     * bound to in the active preset, or {@code null} if nothing is.
     */
    @Nullable
    public String getTechniqueFor(@Nonnull HotkeyModifier modifier, @Nonnull HotkeyKey key) {
        Preset preset = active();
        for (int index = 0; index < BIND_COUNT; index++) {
            // The first matching slot wins, and the result is null if that slot is empty.
            if (preset.modifiers[index] == modifier && preset.keys[index] == key) {
                return preset.techniques[index];
            }
        }
        return null;
    }

    private static boolean isValidIndex(int index) {
        return index >= 0 && index < BIND_COUNT;
    }

    /** Encodes a preset's bar as {@code MODIFIER:KEY:techniqueId} entries separated by ','. */
    private static String bindsStringOf(@Nonnull Preset preset) {
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < BIND_COUNT; index++) {
            if (index > 0) {
                builder.append(',');
            }
            // An empty slot still writes both separators, as in "NONE:KEY_6:", so every entry has
            // three fields.
            builder.append(preset.modifiers[index].name()).append(':')
                    .append(preset.keys[index].name()).append(':');
            if (preset.techniques[index] != null) {
                builder.append(preset.techniques[index]);
            }
        }
        return builder.toString();
    }

    /**
     * Each entry is {@code MODIFIER:KEY:techniqueId}. The older 2-field
     * {@code KEY:techniqueId} form is still accepted and gets
     * {@link HotkeyModifier#ALT}. Entries past {@link #BIND_COUNT} or with
     * fewer than two parts are ignored.
     */
    private static void applyBindsString(@Nonnull Preset preset, @Nonnull String value) {
        // The -1 limit keeps trailing empty entries, so each entry stays at its slot's index.
        String[] entries = value.split(",", -1);
        for (int index = 0; index < BIND_COUNT && index < entries.length; index++) {
            // The -1 limit keeps the empty trailing field, so "NONE:KEY_6:" splits into three
            // parts. Without it, the entry would have two parts and be read as the legacy
            // KEY:techniqueId form.
            String[] parts = entries[index].split(":", -1);
            final int nameIdx;
            final int techIdx;
            if (parts.length >= 3) {
                preset.modifiers[index] = HotkeyModifier.fromName(parts[0]);
                nameIdx = 1;
                techIdx = 2;
            } else if (parts.length == 2) {
                preset.modifiers[index] = HotkeyModifier.ALT;
                nameIdx = 0;
                techIdx = 1;
            } else {
                // An entry with no ':' leaves the slot at its defaults: NONE, the slot's default
                // key and no technique.
                continue;
            }
            // An unrecognised key name falls back to this slot's default key instead of failing
            // the load.
            preset.keys[index] = HotkeyKey.fromName(parts[nameIdx], DEFAULT_BIND_KEYS[index]);
            String techniqueId = parts[techIdx].trim();
            preset.techniques[index] = techniqueId.isEmpty() ? null : techniqueId;
            // An empty slot always ends up with NONE, whatever modifier was stored, matching
            // setBindTechnique.
            if (preset.techniques[index] == null) {
                preset.modifiers[index] = HotkeyModifier.NONE;
            }
        }
    }

    // =========================================================================
    // Codec accessors. The legacy migration and the one-preset guarantee are
    // handled lazily by {@link #ensurePresets()}.
    // =========================================================================

    /**
     * Saves without presets carried the bar in a single {@code Binds} field.
     * It is captured here and absorbed into the first preset on first access.
     */
    private void setBindsString(@Nullable String value) {
        this.legacyBinds = value;
    }

    /** Write-only: the bar is now only persisted per preset under {@code Presets}. */
    private String getBindsString() {
        // Always written empty, so a reloaded save passes a blank string to setBindsString, which
        // ensurePresets ignores.
        return "";
    }

    /** {@code name|MODIFIER:KEY:technique,...;name|...} -- one {@code ';'} per preset. */
    private String getPresetsString() {
        ensurePresets();
        StringBuilder builder = new StringBuilder();
        for (Preset preset : this.presets) {
            if (builder.length() > 0) {
                builder.append(';');
            }
            builder.append(preset.name).append('|').append(bindsStringOf(preset));
        }
        return builder.toString();
    }

    private void setPresetsString(@Nullable String value) {
        // A blank blob leaves the list empty, and ensurePresets then makes one default preset.
        // Because presetsDecoded is set, that preset does not pull in legacy binds.
        this.presets.clear();
        this.presetsDecoded = true;
        if (value == null || value.isBlank()) {
            return;
        }
        for (String entry : value.split(";", -1)) {
            // Uses continue rather than break, so entries past PRESET_CEILING are dropped and
            // blank entries do not count toward the ceiling.
            if (entry.isBlank() || this.presets.size() >= PRESET_CEILING) {
                continue;
            }
            int split = entry.indexOf('|');
            String name = split < 0 ? entry.trim() : entry.substring(0, split).trim();
            // Default names are numbered from the presets kept so far, so a nameless third kept
            // entry becomes "Preset 3".
            Preset preset = new Preset(name.isEmpty() ? defaultPresetName(this.presets.size()) : name);
            // An entry without '|' is a name alone and keeps the default bind bar.
            if (split >= 0) {
                applyBindsString(preset, entry.substring(split + 1));
            }
            this.presets.add(preset);
        }
    }

    private int getActivePresetString() {
        ensurePresets();
        return this.activePreset;
    }

    private void setActivePresetString(@Nullable Integer value) {
        // Only negatives are corrected here; an index past the loaded presets is reset to 0 by
        // active().
        this.activePreset = value == null || value < 0 ? 0 : value;
    }

    // "techniqueId,techniqueId,..."
    private String getLearnedString() {
        return String.join(",", this.learned);
    }

    private void setLearnedString(@Nullable String value) {
        this.learned.clear();
        if (value != null && !value.isBlank()) {
            // LinkedHashSet drops repeated ids and keeps the saved order for the next write.
            this.learned.addAll(Arrays.asList(value.split(",")));
        }
    }

    // "techniqueId:millis,techniqueId:millis,..."
    private String getCooldownsString() {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, Long> entry : this.lastUsedMillis.entrySet()) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(entry.getKey()).append(':').append(entry.getValue());
        }
        return builder.toString();
    }

    private void setCooldownsString(@Nullable String value) {
        this.lastUsedMillis.clear();
        if (value == null || value.isBlank()) {
            return;
        }
        for (String entry : value.split(",")) {
            // lastIndexOf keeps ids containing ':' whole, so "a:b:1500" gives id "a:b" and 1500.
            // An entry with no ':' or an empty id (separator <= 0) is skipped.
            int separator = entry.lastIndexOf(':');
            if (separator <= 0) {
                continue;
            }
            String techniqueId = entry.substring(0, separator);
            try {
                this.lastUsedMillis.put(techniqueId, Long.parseLong(entry.substring(separator + 1)));
            } catch (NumberFormatException ignored) {
                // Corrupted entry, just drop it rather than failing the whole load.
            }
        }
    }

    private String getCooldownDurationsString() {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, Float> entry : this.lastCooldownSeconds.entrySet()) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(entry.getKey()).append(':').append(entry.getValue());
        }
        return builder.toString();
    }

    private void setCooldownDurationsString(@Nullable String value) {
        this.lastCooldownSeconds.clear();
        if (value == null || value.isBlank()) {
            return;
        }
        for (String entry : value.split(",")) {
            // Parsed the same way as cooldowns; the values are whatever Float.toString wrote in
            // getCooldownDurationsString.
            int separator = entry.lastIndexOf(':');
            if (separator <= 0) {
                continue;
            }
            String techniqueId = entry.substring(0, separator);
            try {
                this.lastCooldownSeconds.put(techniqueId, Float.parseFloat(entry.substring(separator + 1)));
            } catch (NumberFormatException ignored) {
                // Corrupted entry, just drop it rather than failing the whole load.
            }
        }
    }
}
