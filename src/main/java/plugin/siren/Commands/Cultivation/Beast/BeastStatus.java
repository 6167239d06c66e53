/*
 * Sends a player a series of chat lines describing their spirit beast. The entry point `send`
 * first runs four gates in a fixed order: the beast system is enabled, the player has a beast, the
 * beast is not away on an expedition, and its species still resolves. Each failed gate sends one
 * message and stops. When all gates pass, `send` prints the header, realm and xp, an optional
 * owner-cap warning, the summoned state, the kind bonus and optional resonance. It then hands the
 * already resolved beast and species to the lineage, arts and mount helpers, each of which can
 * stay silent under its own feature toggle.
 */
package plugin.siren.Commands.Cultivation.Beast;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Beast.BeastArt;
import plugin.siren.ECS.Beast.BeastKind;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Beast.BeastArtManager;
import plugin.siren.Utils.Beast.BeastEvolutionManager;
import plugin.siren.Utils.Beast.BeastManager;
import plugin.siren.Utils.Beast.BeastMountManager;
import plugin.siren.Utils.Beast.BeastRegistry;
import plugin.siren.Utils.Config.BeastSpecies;
import plugin.siren.Utils.Expedition.ExpeditionManager;
import plugin.siren.Utils.Text;

/**
 * Renders the player-facing spirit-beast readout: species, realm/xp, state, kind bonus,
 * resonance, lineage and evolution state, beast arts and mount status.
 */
public final class BeastStatus {

    /**
     * Private constructor, because the class is used only through the static `send`.
     */
    private BeastStatus() {}

    /**
     * Each early return below means later lines are never sent, so the order of these checks
     * decides which single message a player sees when several conditions fail at once.
     */
    public static void send(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef) {
        if (!BeastManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.disabled"));
            return;
        }
        SpiritBeastComponent beast = BeastManager.getOrCreate(store, ref);
        if (!beast.hasBeast()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.none"));
            return;
        }

        // The expedition check comes before the species lookup, so an away beast shows its name
        // and the away description even if its species could no longer be resolved.
        if (ExpeditionManager.isAway(playerRef.getUuid())) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.expedition.playerMsg.statusHeader")
                    .param("beast", BeastManager.nameOf(beast)));
            playerRef.sendMessage(ExpeditionManager.describeAway(playerRef.getUuid()));
            return;
        }

        BeastSpecies species = BeastManager.getSpecies(beast);
        if (species == null) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.speciesGone"));
            return;
        }

        // A species may have no element, in which case the header shows a raw "-" instead of a
        // translated element name.
        DaoElement element = species.getElement();
        playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.header")
                .param("beast", Text.of(species.getTranslationKey()))
                .param("kind", Text.of(species.getKind().getTranslationKey()))
                .param("element", element == null ? Message.raw("-") : Text.of(element.getTranslationKey())));

        // Both xp and the requirement are rounded for display, so an xp of 12.6 with 40.4 required
        // reads as 13 of 40.
        playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.realm")
                .param("realm", Text.of(beast.getRealm().getTranslationKey()))
                .param("stage", Text.of(beast.getStage().getTranslationKey()))
                .param("xp", String.valueOf(Math.round(beast.getXp())))
                .param("required", String.valueOf(Math.round(BeastManager.getXpRequiredForNext(beast)))));

        // The cultivation component is passed to the owner-cap check exactly as the store returns
        // it.
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        if (BeastManager.isAtOwnerCap(beast, cultivation)) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.atOwnerCap")
                    .param("beast", Text.of(species.getTranslationKey())));
        }

        playerRef.sendMessage(Text.of(beast.isSummoned()
                ? "server.cultivation.beast.playerMsg.stateSummoned"
                : "server.cultivation.beast.playerMsg.stateDismissed"));

        // Any kind other than `GUARDIAN` or `WARDEN` falls into the gatherer branch and gets the
        // gatherer line.
        BeastKind kind = species.getKind();
        if (kind == BeastKind.GUARDIAN) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.bonusGuardian")
                    .param("percent", String.valueOf(Math.round(BeastManager.getGuardianDamagePercent(store, ref)))));
        } else if (kind == BeastKind.WARDEN) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.bonusWarden")
                    .param("percent", String.valueOf(Math.round(BeastManager.getWardenReductionPercent(store, ref)))));
        } else {
            // The qi multiplier is turned into a bonus percent: 1.25 gives (0.25 × 100) = 25. A
            // multiplier of exactly 1.0 shows 0, and one below 1.0 would show a negative number.
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.bonusGatherer")
                    .param("percent", String.valueOf(Math.round((BeastManager.getGathererQiMultiplier(store, ref) - 1.0f) * 100.0f))));
        }

        // Resonance needs a chosen dao that equals the species element; the `chosen != null` test
        // keeps a null choice from matching a species that has no element.
        DaoElement chosen = BeastManager.getChosenDao(store, ref);
        if (chosen != null && chosen == element) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.resonanceActive")
                    .param("element", Text.of(chosen.getTranslationKey())));
        }

        // These three calls fix the order of the trailing lines: lineage, then arts, then mount.
        sendLineage(playerRef, beast, species);
        sendArts(playerRef, beast, species);
        sendMount(playerRef, beast, species);
    }

    /** Lineage + evolution readiness. */
    private static void sendLineage(@Nonnull PlayerRef playerRef, @Nonnull SpiritBeastComponent beast, @Nonnull BeastSpecies species) {
        // The lineage line ignores the evolution toggle. If the registry no longer knows the
        // origin role id, the raw id is shown instead of a translated name.
        if (beast.hasEvolved()) {
            BeastSpecies origin = BeastRegistry.get(beast.getOriginRoleId());
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.lineage")
                    .param("origin", origin == null ? Message.raw(beast.getOriginRoleId()) : Text.of(origin.getTranslationKey()))
                    .param("count", String.valueOf(beast.getEvolutions())));
        }
        // Everything below concerns evolution readiness and is skipped entirely when evolution is
        // disabled.
        if (!BeastEvolutionManager.isEnabled()) return;

        BeastSpecies next = BeastEvolutionManager.getNextForm(species);
        // With no next form, only an already evolved beast is told it has reached its final form;
        // an unevolved beast of a species with no evolution line gets no message.
        if (next == null) {
            if (beast.hasEvolved()) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.evolveFinal"));
            }
            return;
        }

        // The beast realm's ordinal is compared with the species' evolve realm index. For example,
        // ordinal 2 against an evolve realm of 3 is locked and names realm 3, while ordinal 3 or
        // higher is ready.
        if (beast.getRealm().ordinal() < species.getEvolveRealm()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.evolveLocked")
                    .param("target", Text.of(next.getTranslationKey()))
                    .param("realm", Text.of(CultivationRealm.get(species.getEvolveRealm()).getTranslationKey())));
        } else {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.evolveReady")
                    .param("target", Text.of(next.getTranslationKey()))
                    .param("cost", String.valueOf(Math.round(BeastEvolutionManager.getQiCost(beast))))
                    .param("chance", String.valueOf(Math.round(BeastEvolutionManager.getSuccessChance(beast) * 100f))));
        }
    }

    /** Beast arts learned / total. Silent when the species offers no arts. */
    private static void sendArts(@Nonnull PlayerRef playerRef, @Nonnull SpiritBeastComponent beast, @Nonnull BeastSpecies species) {
        if (!BeastArtManager.isEnabled()) return;
        // `total` counts every art the species offers, and a species with none prints nothing at
        // all.
        int total = BeastArtManager.getSpeciesArts(species).size();
        if (total == 0) return;

        List<BeastArt> known = BeastArtManager.getKnownArts(beast, species);
        if (known.isEmpty()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.artsNone")
                    .param("total", String.valueOf(total)));
            return;
        }
        // The separator is added only once `names` already holds text, so the arts [A, B] become
        // "A, B" with no leading comma.
        StringBuilder names = new StringBuilder();
        for (BeastArt art : known) {
            if (names.length() > 0) names.append(", ");
            names.append(art.getDisplayName());
        }
        playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.arts")
                .param("count", String.valueOf(known.size()))
                .param("total", String.valueOf(total))
                .param("arts", names.toString()));
    }

    /** Mount readiness. Silent when mounting is not in play. */
    private static void sendMount(@Nonnull PlayerRef playerRef, @Nonnull SpiritBeastComponent beast, @Nonnull BeastSpecies species) {
        // Both the mount toggle and the species' mountable flag are required; otherwise no mount
        // line is sent.
        if (!BeastMountManager.isEnabled() || !species.isMountable()) return;
        if (BeastMountManager.canBeRidden(beast, species)) {
            // The flying variant appears only when the species flies and the beast config also
            // enables flying mounts.
            boolean flies = species.isFlying() && Cultivation.getBeastConfig().get().isBeastMountFlyingEnabled();
            playerRef.sendMessage(Text.of(flies ? "server.cultivation.beast.playerMsg.mountReadyFlying" : "server.cultivation.beast.playerMsg.mountReady"));
        } else {
            // A locked mount names the realm taken from the species' mount realm index.
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.mountLocked")
                    .param("realm", Text.of(CultivationRealm.get(species.getMountRealm()).getTranslationKey())));
        }
    }

}
