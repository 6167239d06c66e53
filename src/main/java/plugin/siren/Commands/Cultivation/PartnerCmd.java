/*
 * Shows the caller's partnered cultivation status with their married partner. A chain of checks
 * returns early with a message at the first failure: the marriage mod must be present, partnered
 * cultivation enabled, the player married, the realm requirement met, and the partner online and
 * in the same world. The final message depends on whether the state component already records a
 * partner. The twin pact summary is printed in either case through sendPactStatus, which combines
 * both players' spirit beasts and pact reservoirs.
 */
package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;

import plugin.siren.Compatibility.Marriage.MarriageCompat;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.ECS.Components.SpiritPactComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Beast.BeastManager;
import plugin.siren.Utils.Config.PartnerConfig;
import plugin.siren.Utils.Partner.PartnerManager;
import plugin.siren.Utils.Partner.TwinPactManager;
import plugin.siren.Utils.Text;

public class PartnerCmd extends AbstractPlayerCommand {

    public PartnerCmd() {
        super("partner", "server.commands.cultivation.partner.desc");
        this.requirePermission("cultivation");
        this.setPermissionGroups(new String[]{"hytale:None"});
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        if (!Cultivation.ifMarriage()) {
            playerRef.sendMessage(Text.of("server.cultivation.partner.playerMsg.noMarriageMod"));
            return;
        }
        PartnerConfig config = Cultivation.getPartnerConfig().get();
        if (!config.isPartneredCultivationEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.partner.playerMsg.disabled"));
            return;
        }
        // The partner is looked up by the caller's UUID through the marriage compatibility layer;
        // null means not married.
        UUID partnerUuid = MarriageCompat.getPartner(playerRef.getUuid());
        if (partnerUuid == null) {
            playerRef.sendMessage(Text.of("server.cultivation.partner.playerMsg.unmarried"));
            return;
        }
        String partnerName = MarriageCompat.getPartnerName(playerRef.getUuid());
        // A missing name falls back to an empty string, so every message below still gets a
        // non-null partner parameter.
        if (partnerName == null) {
            partnerName = "";
        }
        playerRef.sendMessage(Text.of("server.cultivation.partner.playerMsg.header").param("partner", partnerName));

        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        CultivationRealm requiredRealm = PartnerManager.getRequiredRealm();
        // The realm check applies only when a required realm is configured; if one is configured,
        // a missing cultivation component counts as failing it.
        if (requiredRealm != null && (cultivation == null || !PartnerManager.meetsRealmRequirement(store, ref, cultivation))) {
            playerRef.sendMessage(Text.of("server.cultivation.partner.playerMsg.realmTooLow")
                    .param("realm", Text.of(requiredRealm.getTranslationKey()))
                    .param("partner", partnerName));
            return;
        }

        PlayerRef partnerPlayerRef = Universe.get().getPlayer(partnerUuid);
        // The partner must resolve to a valid online player reference; otherwise the offline
        // message is sent.
        if (partnerPlayerRef == null || !partnerPlayerRef.isValid()) {
            playerRef.sendMessage(Text.of("server.cultivation.partner.playerMsg.offline").param("partner", partnerName));
            return;
        }
        UUID myWorld = playerRef.getWorldUuid();
        UUID partnerWorld = partnerPlayerRef.getWorldUuid();
        // A null world UUID on either side is treated the same as different worlds.
        if (myWorld == null || partnerWorld == null || !myWorld.equals(partnerWorld)) {
            playerRef.sendMessage(Text.of("server.cultivation.partner.playerMsg.otherWorld").param("partner", partnerName));
            return;
        }
        CultivationStateComponent state = store.getComponent(ref, CultivationStateComponent.getComponentType());
        // Partnered cultivation counts as active when the state component exists and names a
        // partner.
        boolean active = state != null && state.getPartneredWith() != null;
        // Both branches print the pact summary, but the active status comes before it, and the
        // ready message with the configured radius comes after it.
        if (active) {
            playerRef.sendMessage(Text.of("server.cultivation.partner.playerMsg.active")
                    .param("partner", partnerName)
                    .param("multiplier", PartnerManager.formatNumber(config.getPartnerQiMultiplier())));
            sendPactStatus(store, ref, playerRef, partnerPlayerRef, partnerName, config);
        } else {
            sendPactStatus(store, ref, playerRef, partnerPlayerRef, partnerName, config);
            playerRef.sendMessage(Text.of("server.cultivation.partner.playerMsg.ready")
                    .param("partner", partnerName)
                    .param("radius", PartnerManager.formatNumber(config.getPartnerRadiusBlocks())));
        }
    }

    /**
     * Prints the twin pact summary: which beasts each player has and how much of the shared
     * reservoir can be spent. It says nothing when twin pacts are disabled or the partner's entity
     * reference is invalid, and it stops after one message when either player lacks a beast.
     */
    private void sendPactStatus(@Nonnull Store<EntityStore> store,
                                @Nonnull Ref<EntityStore> ref,
                                @Nonnull PlayerRef playerRef,
                                @Nonnull PlayerRef partnerPlayerRef,
                                @Nonnull String partnerName,
                                @Nonnull PartnerConfig config) {
        if (!TwinPactManager.isEnabled()) {
            return;
        }
        Ref<EntityStore> partnerRef = partnerPlayerRef.getReference();
        if (partnerRef == null || !partnerRef.isValid()) {
            return;
        }
        SpiritBeastComponent ownBeast = store.getComponent(ref, SpiritBeastComponent.getComponentType());
        // Both lookups use the caller's store; this method is only reached after the same-world
        // check in execute.
        SpiritBeastComponent partnerBeast = store.getComponent(partnerRef, SpiritBeastComponent.getComponentType());
        if (ownBeast == null || !ownBeast.hasBeast()) {
            playerRef.sendMessage(Text.of("server.cultivation.partner.playerMsg.pactOwnBeastMissing"));
            return;
        }
        if (partnerBeast == null || !partnerBeast.hasBeast()) {
            playerRef.sendMessage(Text.of("server.cultivation.partner.playerMsg.pactPartnerBeastMissing")
                    .param("partner", partnerName));
            return;
        }
        SpiritPactComponent ownPact = store.getComponent(ref, SpiritPactComponent.getComponentType());
        SpiritPactComponent partnerPact = store.getComponent(partnerRef, SpiritPactComponent.getComponentType());
        // One timestamp serves both reservoirs, so their decay is computed up to the same instant;
        // a player without a pact component counts as 0.
        long now = System.currentTimeMillis();
        float drain = config.getTwinPactDecayPerSecond();
        float ownReservoir = ownPact == null ? 0f : ownPact.getEffectiveReservoir(now, drain);
        float partnerReservoir = partnerPact == null ? 0f : partnerPact.getEffectiveReservoir(now, drain);
        // Only the smaller of the two reservoirs can be spent jointly.
        float spendable = Math.min(ownReservoir, partnerReservoir);
        // Capacity grows with combined beast level: a base of 100 and 5 per level, with levels 10
        // and 12, gives 100 + 5 × 22 = 210.
        float reservoirCap = config.getTwinPactReservoirBase()
                + config.getTwinPactReservoirPerBeastLevel() * (ownBeast.getGlobalLevel() + partnerBeast.getGlobalLevel());
        // Pact depth is the shorter of the two players' pact times, with a missing pact giving 0.
        float pactSeconds = Math.min(
                ownPact == null ? 0f : ownPact.getPactSeconds(),
                partnerPact == null ? 0f : partnerPact.getPactSeconds());
        playerRef.sendMessage(Text.of("server.cultivation.partner.playerMsg.pactBeasts")
                .param("ownBeast", BeastManager.nameOf(ownBeast))
                .param("ownRealm", Text.of(ownBeast.getRealm().getTranslationKey()))
                .param("partner", partnerName)
                .param("partnerBeast", BeastManager.nameOf(partnerBeast))
                .param("partnerRealm", Text.of(partnerBeast.getRealm().getTranslationKey())));
        // Depth seconds are converted to milliseconds, truncated to long and formatted by
        // formatDuration.
        playerRef.sendMessage(Text.of("server.cultivation.partner.playerMsg.pactReservoir")
                .param("spendable", PartnerManager.formatNumber(spendable))
                .param("capacity", PartnerManager.formatNumber(reservoirCap))
                .param("depth", formatDuration((long) (pactSeconds * 1000f))));
    }

    /**
     * Turns milliseconds into a short label with at most two units, truncating to whole seconds
     * and clamping negatives to zero.
     */
    @Nonnull
    private static String formatDuration(long millis) {
        long total = Math.max(0L, millis / 1000L);
        long hours = total / 3600L;
        long minutes = (total % 3600L) / 60L;
        long seconds = total % 60L;
        // 3,725,000 ms is 3725 s, or 1 h, 2 m, 5 s, shown as "1h 2m" with the seconds dropped;
        // 125,000 ms gives "2m 5s"; 9,000 ms gives "9s".
        if (hours > 0L) {
            return hours + "h " + minutes + "m";
        }
        if (minutes > 0L) {
            return minutes + "m " + seconds + "s";
        }
        return seconds + "s";
    }
}
