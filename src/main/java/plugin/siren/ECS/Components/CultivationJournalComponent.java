/*
 * Keeps a player's cultivation journal as an in-memory list of JournalEntry objects, oldest first.
 * addEntry trims the list to the newest MAX_ENTRIES, and CODEC saves and loads it through the
 * private array accessors. Loading keeps up to ENTRY_CEILING (60 * 3 + 20 = 200) trailing entries,
 * so a loaded list may exceed MAX_ENTRIES until the next addEntry.
 */
package plugin.siren.ECS.Components;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Journal.JournalEntry;

/**
 * Persists a bounded Cultivation activity log on the player entity.
 */
public class CultivationJournalComponent implements Component<EntityStore> {

    public static final int MAX_ENTRIES = 60;
    public static final int ENTRY_CEILING = MAX_ENTRIES * 3 + 20;

    public static final BuilderCodec<CultivationJournalComponent> CODEC =
            BuilderCodec.builder(CultivationJournalComponent.class, CultivationJournalComponent::new)
                    .append(
                            new KeyedCodec<>("Entries", ArrayCodec.ofBuilderCodec(JournalEntry.CODEC, JournalEntry[]::new), false),
                            (component, value) -> component.setEntriesArray(value),
                            component -> component.getEntriesArray())
                    .add()
                    .build();

    private final List<JournalEntry> entries = new ArrayList<>();

    public static ComponentType<EntityStore, CultivationJournalComponent> getComponentType() {
        return Cultivation.get().getCultivationJournalComponentType();
    }

    public CultivationJournalComponent() {
    }

    public CultivationJournalComponent(@Nonnull CultivationJournalComponent other) {
        // Copies the list, not the entries, so both components hold the same JournalEntry objects.
        entries.addAll(other.entries);
    }

    @Nullable
    @Override
    public Component<EntityStore> clone() {
        return new CultivationJournalComponent(this);
    }

    @Nonnull
    public List<JournalEntry> getEntries() {
        // A read-only live view: later addEntry calls show through it.
        return Collections.unmodifiableList(entries);
    }

    public int getEntryCount() {
        return entries.size();
    }

    @Nullable
    public JournalEntry getLastEntry() {
        return entries.isEmpty() ? null : entries.get(entries.size() - 1);
    }

    /**
     * Drops from the front, so one loop cuts an oversized loaded list at once, e.g. 200 loaded
     * plus one added leaves 60.
     */
    public void addEntry(@Nonnull JournalEntry entry) {
        entries.add(entry);
        while (entries.size() > MAX_ENTRIES) {
            entries.remove(0);
        }
    }

    @Nullable
    private JournalEntry[] getEntriesArray() {
        // An empty journal saves as null; setEntriesArray turns null back into an empty list.
        return entries.isEmpty() ? null : entries.toArray(new JournalEntry[0]);
    }

    private void setEntriesArray(@Nullable JournalEntry[] value) {
        entries.clear();
        if (value == null) {
            return;
        }

        // A 250-element array starts at index 50, a 120-element one at 0; skipped nulls can leave
        // fewer.
        int start = Math.max(0, value.length - ENTRY_CEILING);
        for (int i = start; i < value.length; i++) {
            if (value[i] != null) {
                entries.add(value[i]);
            }
        }
    }
}
