/*
 * Turns gameplay events into cultivation journal entries. registerHooks subscribes one private
 * handler per event type. Each handler drops events not worth recording, picks a JournalKind id
 * and up to two string params, and passes them to one of three helpers that find the entity's
 * store. Events that carry an entity Ref are recorded at once on the calling thread, while events
 * that carry only a player UUID are resolved through Universe and scheduled on that player's
 * world. The tribulation and heart-devil handlers also check the entity's last entry, so repeated
 * strikes within thirty seconds yield one line.
 */
package plugin.siren.Utils.Journal;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.BeastEvents;
import plugin.siren.API.CultivationEvents;
import plugin.siren.API.DaoComprehensionEvents;
import plugin.siren.API.DaoEvents;
import plugin.siren.API.DwellingEvents;
import plugin.siren.API.MeridianEvents;
import plugin.siren.API.OathEvents;
import plugin.siren.API.SectEvents;
import plugin.siren.API.TechniqueEvents;
import plugin.siren.ECS.Components.CultivationJournalComponent;
import plugin.siren.ECS.Realms.CultivationStage;
import plugin.siren.Utils.Config.BeastSpecies;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.TechniqueMasteryManager;

/**
 * System-level event listeners that append {@link JournalEntry}s.
 *
 * <p>Entries are only recorded for entities that already carry a
 * journal component (see {@link JournalManager#record}).
 */
public final class JournalHooks {

    /** 30-second window within which a repeated entry of the same kind is skipped. */
    private static final long DEDUPE_WINDOW_MILLIS = 30_000L;

    private JournalHooks() {
    }

    /**
     * Subscribes each handler to its event source; no handler runs until this is called, and the
     * method keeps no flag recording that it has run.
     */
    public static void registerHooks() {
        DaoEvents.onDaoElementChange(JournalHooks::onDaoElementChange);
        DaoComprehensionEvents.onPersonalDaoManifest(JournalHooks::onPersonalDaoManifest);
        OathEvents.onOathSworn(JournalHooks::onOathSworn);
        OathEvents.onOathBreach(JournalHooks::onOathBreach);
        SectEvents.onSectJoin(JournalHooks::onSectJoin);
        SectEvents.onSectCreate(JournalHooks::onSectCreate);
        CultivationEvents.onBreakthrough(JournalHooks::onBreakthrough);
        CultivationEvents.onAdvancement(JournalHooks::onAdvancement);
        CultivationEvents.onTribulationStrike(JournalHooks::onTribulationStrike);
        CultivationEvents.onHeartDevilTrial(JournalHooks::onHeartDevilTrial);
        CultivationEvents.onQiDeviation(JournalHooks::onQiDeviation);
        CultivationEvents.onAscension(JournalHooks::onAscension);
        CultivationEvents.onAscensionFailed(JournalHooks::onAscensionFailed);
        TechniqueEvents.onTechniqueLearn(JournalHooks::onTechniqueLearn);
        TechniqueEvents.onTechniqueMasteryAdvance(JournalHooks::onTechniqueMasteryAdvance);
        BeastEvents.onBeastBind(JournalHooks::onBeastBind);
        BeastEvents.onBeastEvolve(JournalHooks::onBeastEvolve);
        DwellingEvents.onDwellingClaim(JournalHooks::onDwellingClaim);
        MeridianEvents.onMeridianInjury(JournalHooks::onMeridianInjury);
        MeridianEvents.onMeridianCure(JournalHooks::onMeridianCure);
    }

    // ====================  Dao  ====================

    private static void onDaoElementChange(@Nonnull DaoEvents.DaoElementChangeEvent event) {
        // Only a first choice is journaled: a change away from an existing element, or any reason
        // other than CHOSEN, returns early, so choosing an element for the first time records
        // DAO_CHOSEN with the new element's enum name.
        if (event.oldElement() != null
                || event.reason() != DaoEvents.ElementChangeReason.CHOSEN) {
            return;
        }
        Ref<EntityStore> ref = event.ref();
        if (ref == null || !ref.isValid()) {
            return;
        }
        // Calls JournalManager directly rather than recordForRef because the ref was already
        // validated above; paramB is left empty.
        JournalManager.record(ref.getStore(), ref,
                JournalKind.DAO_CHOSEN,
                event.newElement().name(),
                "");
    }

    private static void onPersonalDaoManifest(@Nonnull DaoComprehensionEvents.PersonalDaoManifestEvent event) {
        // The event supplies a PlayerRef, so the entity ref is reached through recordForPlayerRef;
        // paramA is the dao's key.
        recordForPlayerRef(event.player(),
                JournalKind.PERSONAL_DAO_MANIFEST,
                event.dao().getKey(),
                "");
    }

    // ===================  Oaths / Sects  ===================

    private static void onOathSworn(@Nonnull OathEvents.OathSwornEvent event) {
        // Each party gets its own entry whose paramB is the other party's username, or an empty
        // string when the other party is not found or is invalid; a party who is not found gets no
        // entry at all, because recordForUuid returns early.
        recordForUuid(event.partyA(),
                JournalKind.OATH_SWORN,
                event.type().name(),
                resolveDisplayName(event.partyB()));
        recordForUuid(event.partyB(),
                JournalKind.OATH_SWORN,
                event.type().name(),
                resolveDisplayName(event.partyA()));
    }

    private static void onOathBreach(@Nonnull OathEvents.OathBreachEvent event) {
        // Same pairing as for oaths: breaker and victim each receive OATH_BREACH naming the other.
        recordForUuid(event.breaker(),
                JournalKind.OATH_BREACH,
                event.type().name(),
                resolveDisplayName(event.victim()));
        recordForUuid(event.victim(),
                JournalKind.OATH_BREACH,
                event.type().name(),
                resolveDisplayName(event.breaker()));
    }

    private static void onSectJoin(@Nonnull SectEvents.SectJoinEvent event) {
        Sect sect = event.sect();
        // paramA is the sect name and paramB the enum name of the join method.
        recordForUuid(event.player(),
                JournalKind.SECT_JOIN,
                sect.getName(),
                event.method().name());
    }

    private static void onSectCreate(@Nonnull SectEvents.SectCreateEvent event) {
        recordForUuid(event.leader(),
                JournalKind.SECT_CREATE,
                event.sect().getName(),
                "");
    }

    // ===================  Cultivation  ===================

    private static void onBreakthrough(@Nonnull CultivationEvents.BreakthroughEvent event) {
        recordForRef(event.ref(),
                JournalKind.BREAKTHROUGH,
                event.newRealm().name(),
                "");
    }

    private static void onAdvancement(@Nonnull CultivationEvents.AdvancementEvent event) {
        // Only reaching the PEAK stage is journaled, with the realm's enum name as paramA; every
        // other stage advance is dropped.
        if (event.newStage() != CultivationStage.PEAK) {
            return;
        }
        recordForRef(event.ref(),
                JournalKind.ADVANCEMENT_PEAK,
                event.realm().name(),
                "");
    }

    private static void onTribulationStrike(@Nonnull CultivationEvents.TribulationStrikeEvent event) {
        // Strikes outside a breakthrough ritual are ignored.
        if (!event.breakthroughRitual()) {
            return;
        }
        Ref<EntityStore> ref = event.ref();
        if (ref == null || !ref.isValid()) {
            return;
        }
        Store<EntityStore> store = ref.getStore();
        // A ritual can raise several strikes, so TRIBULATION_SURVIVED is skipped while the last
        // entry has the same kind and is under thirty seconds old.
        if (recentlySameKind(store, ref, JournalKind.TRIBULATION_SURVIVED)) {
            return;
        }
        JournalManager.record(store, ref, JournalKind.TRIBULATION_SURVIVED, "", "");
    }

    private static void onHeartDevilTrial(@Nonnull CultivationEvents.HeartDevilTrialEvent event) {
        if (!event.breakthroughRitual()) {
            return;
        }
        Ref<EntityStore> ref = event.ref();
        if (ref == null || !ref.isValid()) {
            return;
        }
        Store<EntityStore> store = ref.getStore();
        // Same dedupe as the tribulation handler, keyed on HEART_DEVIL_SURVIVED.
        if (recentlySameKind(store, ref, JournalKind.HEART_DEVIL_SURVIVED)) {
            return;
        }
        JournalManager.record(store, ref, JournalKind.HEART_DEVIL_SURVIVED, "", "");
    }

    private static void onQiDeviation(@Nonnull CultivationEvents.QiDeviationEvent event) {
        // Only a deviation that demoted the cultivator is recorded, with no params.
        if (!event.demoted()) {
            return;
        }
        recordForRef(event.ref(),
                JournalKind.QI_DEVIATION_DEMOTED,
                "",
                "");
    }

    private static void onAscension(@Nonnull CultivationEvents.AscensionEvent event) {
        // A prestiged ascension uses its own kind. In both cases paramA is the ascension count as
        // a decimal string, so 3 becomes "3".
        String kind = event.prestiged() ? JournalKind.ASCENSION_PRESTIGE : JournalKind.ASCENSION;
        recordForRef(event.ref(),
                kind,
                String.valueOf(event.ascensionCount()),
                "");
    }

    private static void onAscensionFailed(@Nonnull CultivationEvents.AscensionFailedEvent event) {
        recordForRef(event.ref(),
                JournalKind.ASCENSION_FAILED,
                "",
                "");
    }

    // ===================  Techniques / Beasts / Dwellings  ===================

    private static void onTechniqueLearn(@Nonnull TechniqueEvents.TechniqueLearnEvent event) {
        recordForRef(event.ref(),
                JournalKind.TECHNIQUE_LEARN,
                event.techniqueId(),
                "");
    }

    private static void onTechniqueMasteryAdvance(@Nonnull TechniqueEvents.TechniqueMasteryAdvanceEvent event) {
        // Records only when the stage index reaches or passes the maximum reported by
        // TechniqueMasteryManager; with a maximum of 4, stage 3 returns early and stage 4 records
        // TECHNIQUE_MASTERY_MAX.
        if (event.stage() < TechniqueMasteryManager.getMaxStageIndex()) {
            return;
        }
        recordForRef(event.ref(),
                JournalKind.TECHNIQUE_MASTERY_MAX,
                event.techniqueId(),
                "");
    }

    private static void onBeastBind(@Nonnull BeastEvents.BeastBindEvent event) {
        recordForRef(event.ref(),
                JournalKind.BEAST_BIND,
                event.species().getRoleId(),
                "");
    }

    private static void onBeastEvolve(@Nonnull BeastEvents.BeastEvolveEvent event) {
        BeastSpecies to = event.to();
        String kind = event.succeeded() ? JournalKind.BEAST_EVOLVE_SUCCESS : JournalKind.BEAST_EVOLVE_FAIL;
        // paramA is always the source species id. The target's id goes into paramB only on success
        // and only when to is non-null; otherwise paramB is empty, so a failed evolution never
        // names a target.
        String paramB = event.succeeded() && to != null ? to.getRoleId() : "";
        recordForRef(event.owner(),
                kind,
                event.from().getRoleId(),
                paramB);
    }

    private static void onDwellingClaim(@Nonnull DwellingEvents.DwellingClaimEvent event) {
        // The owner is a UUID, so this entry is written through the owner's world. A move and a
        // first claim differ only in their kind.
        String kind = event.moved() ? JournalKind.DWELLING_MOVE : JournalKind.DWELLING_CLAIM;
        recordForUuid(event.owner(), kind, "", "");
    }

    // ===================  Meridians  ===================

    private static void onMeridianInjury(@Nonnull MeridianEvents.MeridianInjuryEvent event) {
        // paramA is the injury's enum name, and the cure handler below stores the same value.
        recordForRef(event.ref(),
                JournalKind.MERIDIAN_INJURY,
                event.injury().name(),
                "");
    }

    private static void onMeridianCure(@Nonnull MeridianEvents.MeridianCureEvent event) {
        recordForRef(event.ref(),
                JournalKind.MERIDIAN_CURE,
                event.injury().name(),
                "");
    }

    // ===================  Helpers  ===================

    private static void recordForRef(@Nullable Ref<EntityStore> ref,
                                     @Nonnull String kindId,
                                     @Nonnull String paramA,
                                     @Nonnull String paramB) {
        // Null or invalid refs are dropped without output. Otherwise the entry is written on the
        // caller's thread through the ref's own store.
        if (ref == null || !ref.isValid()) {
            return;
        }
        JournalManager.record(ref.getStore(), ref, kindId, paramA, paramB);
    }

    private static void recordForPlayerRef(@Nullable PlayerRef player,
                                           @Nonnull String kindId,
                                           @Nonnull String paramA,
                                           @Nonnull String paramB) {
        // A null or invalid PlayerRef yields no entry; its entity ref is then checked again by
        // recordForRef.
        if (player == null || !player.isValid()) {
            return;
        }
        Ref<EntityStore> ref = player.getReference();
        recordForRef(ref, kindId, paramA, paramB);
    }

    private static void recordForUuid(@Nonnull UUID uuid,
                                      @Nonnull String kindId,
                                      @Nonnull String paramA,
                                      @Nonnull String paramB) {
        // Looks the player up by UUID in the Universe; a player not found there yields no entry.
        PlayerRef playerRef = Universe.get().getPlayer(uuid);
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }
        Ref<EntityStore> ref = playerRef.getReference();
        if (ref == null || !ref.isValid()) {
            return;
        }
        Store<EntityStore> store = ref.getStore();
        World world = store.getExternalData().getWorld();
        // The world is passed as the Executor to runAsync, so the write runs later on that world
        // rather than on the event's thread. store and ref are captured as they were when checked.
        // The returned future is discarded, so an exception from record only completes that future
        // exceptionally.
        CompletableFuture.runAsync(() -> JournalManager.record(store, ref, kindId, paramA, paramB), world);
    }

    @Nonnull
    private static String resolveDisplayName(@Nonnull UUID uuid) {
        // Returns the current username or an empty string, never null, so the result can go
        // straight into a @Nonnull param.
        PlayerRef playerRef = Universe.get().getPlayer(uuid);
        return playerRef != null && playerRef.isValid() ? playerRef.getUsername() : "";
    }

    /**
     * Returns {@code true} when the player's last recorded entry has the same
     * kind id and was less than {@link #DEDUPE_WINDOW_MILLIS} ago. Used to
     * collapse repeated events into a single journal line.
     */
    private static boolean recentlySameKind(@Nonnull ComponentAccessor<EntityStore> accessor,
                                            @Nonnull Ref<EntityStore> ref,
                                            @Nonnull String kindId) {
        // An entity without a journal component is never treated as a duplicate.
        CultivationJournalComponent journal = accessor.getComponent(ref, CultivationJournalComponent.getComponentType());
        if (journal == null) {
            return false;
        }
        // Only the most recent entry is compared, so an unrelated entry in between allows the same
        // kind to be recorded again at once.
        JournalEntry last = journal.getLastEntry();
        if (last == null || !kindId.equals(last.getKind())) {
            return false;
        }
        // The comparison is strict: with the last entry at 1,000 ms and now at 30,999 ms, the gap
        // is 29,999 and counts as a duplicate; at 31,000 ms the gap is exactly 30,000, which
        // records.
        return System.currentTimeMillis() - last.getMillis() < DEDUPE_WINDOW_MILLIS;
    }
}
