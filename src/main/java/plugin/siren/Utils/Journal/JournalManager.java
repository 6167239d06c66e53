package plugin.siren.Utils.Journal;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationJournalComponent;

/**
 * Central cultivator-journal helper.
 */
public final class JournalManager {

    private JournalManager() {
    }

    /**
     * Append a journal entry for {@code ref}.
     *
     * <p>Does nothing when the entity has no {@link CultivationJournalComponent}.
     *
     * @param accessor       the accessor whose store owns {@code ref}
     * @param ref            target entity reference
     * @param kindId         journal kind id (see {@link JournalKind})
     * @param paramA         first formatting parameter (kind-specific)
     * @param paramB         second formatting parameter (kind-specific; empty string is fine)
     */
    public static void record(@Nonnull ComponentAccessor<EntityStore> accessor,
                              @Nonnull Ref<EntityStore> ref,
                              @Nonnull String kindId,
                              @Nonnull String paramA,
                              @Nonnull String paramB) {
        CultivationJournalComponent journal = accessor.getComponent(ref, CultivationJournalComponent.getComponentType());
        if (journal == null) {
            return;
        }
        journal.addEntry(new JournalEntry(kindId, paramA, paramB));
    }

    /**
     * @return {@code true} when the journal component type has been registered
     */
    public static boolean isEnabled() {
        return Cultivation.get().getCultivationJournalComponentType() != null;
    }

    /**
     * Register a custom journal kind that can be recorded through {@link #record}.
     * Subsequent calls with the same id return the already registered kind.
     *
     * @param id             unique kind id
     * @param translationKey language key for the entry's text
     * @return the registered kind
     */
    @Nonnull
    public static JournalKind registerKind(@Nonnull String id,
                                           @Nonnull String translationKey) {
        return JournalKind.register(id, translationKey);
    }
}
