package plugin.siren.Utils.Dungeon;

import com.hypixel.hytale.builtin.instances.InstancesPlugin;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.DungeonConfig;
import plugin.siren.Utils.Market.MarketCurrency;
import plugin.siren.Utils.Party.Party;
import plugin.siren.Utils.Party.PartyManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.UI.DungeonHud;

/**
 * Server-wide registry of active dungeon encounters, keyed by
 * {@link DungeonBossEncounter#getWorldName()}. An entry is removed by
 * {@link #completeEncounter} once the encounter resolves.
 */
public final class DungeonManager {
    /**
     * {@link DungeonRewardData.PendingReward#getRewardType} tag - the only
     * reward type currently granted.
     */
    private static final String REWARD_TYPE_SPIRIT_STONE = "spirit_stone";

    /**
     * Delay between a victory resolving and the party members being pulled
     * out of the instance.
     */
    private static final long VICTORY_EXIT_DELAY_SECONDS = 3L;

    /**
     * Outcome of a {@link #requestEntry} attempt. {@link #SUCCESS} means the
     * instance spawn was handed to {@link InstancesPlugin}; players may still
     * be on the loading screen.
     */
    public enum Result {
        SUCCESS,
        DISABLED,
        NOT_CONFIGURED,
        NOT_IN_PARTY,
        NOT_LEADER,
        PARTY_TOO_SMALL,
        PARTY_TOO_LARGE,
        MEMBER_OFFLINE,
        MEMBER_WRONG_WORLD,
        MEMBER_TOO_FAR,
        ALREADY_ACTIVE
    }

    private DungeonManager() {}

    private static final Map<String, DungeonBossEncounter> ENCOUNTERS = new ConcurrentHashMap<>();

    private static Config<DungeonRewardData> dataFile;

    public static void init(@Nonnull Config<DungeonRewardData> file) {
        dataFile = file;
    }

    public static boolean isEnabled() {
        return Cultivation.getDungeonConfig().get().isDungeonEnabled();
    }

    /**
     * Attempts to spawn a fresh boss-room instance for the leader's party and
     * teleports every member into it. All members must be online, in the
     * entrance world and within the entrance radius.
     */
    @Nonnull
    public static synchronized Result requestEntry(
            @Nonnull Store<EntityStore> store,
            @Nonnull PlayerRef leaderPlayerRef) {
        if (!isEnabled()) {
            return Result.DISABLED;
        }

        Party party = PartyManager.getParty(leaderPlayerRef.getUuid());
        if (party == null) {
            return Result.NOT_IN_PARTY;
        }
        if (!party.isLeader(leaderPlayerRef.getUuid())) {
            return Result.NOT_LEADER;
        }

        DungeonConfig config = Cultivation.getDungeonConfig().get();
        int size = party.size();
        if (size < Math.max(1, config.getPartyMinSize())) {
            return Result.PARTY_TOO_SMALL;
        }
        if (size > Math.max(1, config.getPartyMaxSize())) {
            return Result.PARTY_TOO_LARGE;
        }

        String entranceWorldName = config.getEntranceWorld();
        if (entranceWorldName == null || entranceWorldName.isBlank()) {
            return Result.NOT_CONFIGURED;
        }
        World entranceWorld = Universe.get().getWorld(entranceWorldName);
        if (entranceWorld == null) {
            return Result.NOT_CONFIGURED;
        }

        UUID entranceWorldUuid = entranceWorld.getWorldConfig().getUuid();
        double radius = Math.max(1.0, config.getEntranceRadiusBlocks());
        double ex = config.getEntranceX();
        double ey = config.getEntranceY();
        double ez = config.getEntranceZ();

        // One encounter per party at a time: a member already in an
        // unresolved encounter blocks a new one.
        for (DungeonBossEncounter existing : ENCOUNTERS.values()) {
            if (existing.getPhase() == DungeonBossEncounter.Phase.RESOLUTION) {
                continue;
            }
            for (UUID member : party.getMembers()) {
                if (existing.getPartyMemberUuids().contains(member)) {
                    return Result.ALREADY_ACTIVE;
                }
            }
        }

        Map<UUID, PlayerRef> resolvedMembers = new LinkedHashMap<>();
        for (UUID memberUuid : party.getMembers()) {
            PlayerRef memberPlayerRef = Universe.get().getPlayer(memberUuid);
            if (memberPlayerRef == null || !memberPlayerRef.isValid()) {
                return Result.MEMBER_OFFLINE;
            }
            if (!entranceWorldUuid.equals(memberPlayerRef.getWorldUuid())) {
                return Result.MEMBER_WRONG_WORLD;
            }
            Vector3d pos = memberPlayerRef.getTransform().getPosition();
            double dx = pos.x - ex;
            double dy = pos.y - ey;
            double dz = pos.z - ez;
            if (dx * dx + dy * dy + dz * dz > radius * radius) {
                return Result.MEMBER_TOO_FAR;
            }
            resolvedMembers.put(memberUuid, memberPlayerRef);
        }

        String instanceName = config.getInstanceName();
        // Unique, lowercase world key per run.
        String worldKey = "dungeon-"
                + InstancesPlugin.safeName(instanceName).toLowerCase(Locale.ROOT).replace('/', '-')
                + "-"
                + UUID.randomUUID();

        Vector3d bossSpawnPos = new Vector3d(config.getBossSpawnX(), config.getBossSpawnY(), config.getBossSpawnZ());
        String encounterId = UUID.randomUUID().toString();
        DungeonBossEncounter encounter = new DungeonBossEncounter(
                encounterId, worldKey, config.getBossRoleId(), bossSpawnPos,
                entranceWorldName, party.getMembers(), leaderPlayerRef.getUuid());
        ENCOUNTERS.put(worldKey, encounter);

        Transform leaderReturn = new Transform(leaderPlayerRef.getTransform());
        CompletableFuture<World> worldFuture = InstancesPlugin.get().spawnInstance(
                instanceName, worldKey, entranceWorld, leaderReturn);

        // Arena carving is part of the loading future, so players wait behind
        // the loading screen until it's done.
        CompletableFuture<World> readyFuture = worldFuture.thenCompose(world ->
                DungeonGeometryBuilder.carve(world).thenApply(ignored -> world));
        readyFuture.thenAccept(world -> encounter.enterActive());
        readyFuture.exceptionally(error -> {
            Cultivation.LOGGER.atSevere().withCause(error).log(
                    "Dungeon encounter %s: failed to spawn instance '%s' for world '%s'.",
                    encounterId, instanceName, worldKey);
            ENCOUNTERS.remove(worldKey);
            return null;
        });

        for (Map.Entry<UUID, PlayerRef> entry : resolvedMembers.entrySet()) {
            PlayerRef memberPlayerRef = entry.getValue();
            Ref<EntityStore> memberRef = memberPlayerRef.getReference();
            if (memberRef == null || !memberRef.isValid()) {
                continue;
            }
            Transform memberReturn = new Transform(memberPlayerRef.getTransform());
            InstancesPlugin.teleportPlayerToLoadingInstance(
                    memberRef, store, readyFuture, memberReturn);
            memberPlayerRef.sendMessage(Text.of("server.cultivation.dungeon.playerMsg.entering"));
        }

        return Result.SUCCESS;
    }

    /** The encounter bound to {@code worldName}, or {@code null} if none. */
    public static @Nullable DungeonBossEncounter getEncounterForWorld(@Nonnull String worldName) {
        return ENCOUNTERS.get(worldName);
    }

    /** Removes an encounter from the registry. */
    public static void completeEncounter(@Nonnull String worldName) {
        ENCOUNTERS.remove(worldName);
    }

    /**
     * Resolves a boss kill: queues contribution-based rewards, delivers them
     * to online contributors, announces the result and sends the party home.
     * A force-stopped encounter resolves without reward instead.
     */
    public static synchronized void resolveVictory(@Nonnull DungeonBossEncounter encounter) {
        if (encounter.getPhase() == DungeonBossEncounter.Phase.RESOLUTION) {
            return;
        }
        if (encounter.isForceStopped()) {
            // No reward for a run an admin stopped.
            resolveNoReward(encounter, DungeonBossEncounter.Result.FORCE_STOPPED,
                    "force-stopped before its kill signal landed");
            return;
        }

        encounter.enterResolution(DungeonBossEncounter.Result.WON);

        DungeonConfig config = Cultivation.getDungeonConfig().get();
        List<int[]> tiers = parseTiers(config.getRewardContributionTiers());
        List<UUID> rewardedContributors = new ArrayList<>();

        if (dataFile != null && !tiers.isEmpty()) {
            long now = System.currentTimeMillis();
            for (Map.Entry<UUID, Float> entry : encounter.getContributions().entrySet()) {
                int reward = rewardForContribution(tiers, entry.getValue());
                if (reward <= 0) {
                    continue;
                }
                dataFile.get().addPendingReward(new DungeonRewardData.PendingReward(
                        entry.getKey().toString(), REWARD_TYPE_SPIRIT_STONE, reward, now));
                rewardedContributors.add(entry.getKey());
            }
            dataFile.save();
        }

        Cultivation.LOGGER.atInfo().log(
                "Dungeon encounter %s WON (world=%s, contributors=%d).",
                encounter.getId(), encounter.getWorldName(), encounter.getContributions().size());

        deliverToOnlineContributors(rewardedContributors);

        // Outcome banner, then everyone out of the instance after a short delay.
        announce(encounter, "server.cultivation.dungeon.playerMsg.bossDefeated");
        scheduleExitAll(encounter, VICTORY_EXIT_DELAY_SECONDS);
        completeEncounter(encounter.getWorldName());
    }

    /** Resolves a run that ran out of time, without reward. */
    public static synchronized void resolveTimeout(@Nonnull DungeonBossEncounter encounter) {
        resolveNoReward(encounter, DungeonBossEncounter.Result.TIMED_OUT, "timed out");
    }

    /** Resolves a run whose boss vanished without a normal kill, without reward. */
    public static synchronized void resolveVanished(@Nonnull DungeonBossEncounter encounter) {
        resolveNoReward(encounter, DungeonBossEncounter.Result.WIPED, "vanished outside a normal kill");
    }

    /**
     * Marks the encounter bound to {@code worldName} as force-stopped.
     * Returns false if no encounter is currently bound to that world.
     */
    public static synchronized boolean forceStop(@Nonnull String worldName) {
        DungeonBossEncounter encounter = ENCOUNTERS.get(worldName);
        if (encounter == null) {
            return false;
        }
        encounter.forceStop();
        return true;
    }

    /** Resolves an admin-stopped run, without reward. */
    public static synchronized void resolveForceStopped(@Nonnull DungeonBossEncounter encounter) {
        resolveNoReward(encounter, DungeonBossEncounter.Result.FORCE_STOPPED, "force-stopped by an admin");
    }

    private static void resolveNoReward(@Nonnull DungeonBossEncounter encounter,
                                        @Nonnull DungeonBossEncounter.Result result,
                                        @Nonnull String logReason) {
        if (encounter.getPhase() == DungeonBossEncounter.Phase.RESOLUTION) {
            return;
        }
        encounter.enterResolution(result);
        Cultivation.LOGGER.atInfo().log(
                "Dungeon encounter %s %s (world=%s) - %s, no reward paid.",
                encounter.getId(), result, encounter.getWorldName(), logReason);
        announce(encounter, "server.cultivation.dungeon.playerMsg.runEnded");
        scheduleExitAll(encounter, 0L);
        completeEncounter(encounter.getWorldName());
    }

    /** Sends {@code langKey} to every player currently in the encounter's world. */
    private static void announce(@Nonnull DungeonBossEncounter encounter, @Nonnull String langKey) {
        World world = Universe.get().getWorld(encounter.getWorldName());
        if (world == null) {
            return;
        }
        Message message = Text.of(langKey);
        UUID worldUuid = world.getWorldConfig().getUuid();
        for (PlayerRef player : Universe.get().getPlayers()) {
            if (player != null && player.isValid() && worldUuid.equals(player.getWorldUuid())) {
                player.sendMessage(message);
            }
        }
    }

    /** Removes the dungeon HUD from every party member and pulls those still
     *  in the instance out of it, immediately or after {@code delaySeconds}. */
    private static void scheduleExitAll(@Nonnull DungeonBossEncounter encounter, long delaySeconds) {
        Runnable exitTask = () -> {
            for (UUID memberUuid : encounter.getPartyMemberUuids()) {
                hideHudAndMaybeExit(encounter, memberUuid);
            }
        };
        if (delaySeconds <= 0L) {
            exitTask.run();
            return;
        }
        HytaleServer.SCHEDULED_EXECUTOR.schedule(exitTask, delaySeconds, TimeUnit.SECONDS);
    }

    private static void hideHudAndMaybeExit(@Nonnull DungeonBossEncounter encounter, @Nonnull UUID memberUuid) {
        PlayerRef memberPlayerRef = Universe.get().getPlayer(memberUuid);
        if (memberPlayerRef == null || !memberPlayerRef.isValid()) {
            return;
        }
        UUID memberWorldUuid = memberPlayerRef.getWorldUuid();
        if (memberWorldUuid == null) {
            return;
        }
        World memberWorld = Universe.get().getWorld(memberWorldUuid);
        if (memberWorld == null) {
            return;
        }
        // Only members still inside the instance are pulled out of it.
        boolean stillInInstance = memberWorld.getName().equals(encounter.getWorldName());
        memberWorld.execute(() -> {
            PlayerRef liveRef = Universe.get().getPlayer(memberUuid);
            if (liveRef == null || !liveRef.isValid()) {
                return;
            }
            Ref<EntityStore> ref = liveRef.getReference();
            if (ref == null || !ref.isValid()) {
                return;
            }
            Store<EntityStore> store = ref.getStore();
            DungeonHud.remove(store, ref, liveRef);
            if (stillInInstance) {
                try {
                    InstancesPlugin.exitInstance(ref, store);
                } catch (IllegalArgumentException ex) {
                    Cultivation.LOGGER.atWarning().withCause(ex).log(
                            "Dungeon encounter %s: could not exit %s from the instance.",
                            encounter.getId(), memberUuid);
                }
            }
        });
    }

    /** Parses a {@code "threshold:reward,..."} config string (see
     *  {@link DungeonConfig#getRewardContributionTiers()}) into tiers sorted
     *  by ascending threshold, skipping any malformed entry. */
    private static @Nonnull List<int[]> parseTiers(@Nullable String csv) {
        List<int[]> tiers = new ArrayList<>();
        if (csv == null || csv.isBlank()) {
            return tiers;
        }
        for (String part : csv.split(",")) {
            part = part.trim();
            if (part.isEmpty()) {
                continue;
            }
            String[] halves = part.split(":");
            if (halves.length != 2) {
                continue;
            }
            try {
                int threshold = Integer.parseInt(halves[0].trim());
                int reward = Integer.parseInt(halves[1].trim());
                tiers.add(new int[]{threshold, reward});
            } catch (NumberFormatException ignored) {
            }
        }
        tiers.sort((a, b) -> Integer.compare(a[0], b[0]));
        return tiers;
    }

    /** Reward of the highest-threshold tier {@code contribution} still
     *  clears, or 0 if it clears none of them. */
    private static int rewardForContribution(@Nonnull List<int[]> ascendingTiers, float contribution) {
        int reward = 0;
        for (int[] tier : ascendingTiers) {
            if (contribution >= tier[0]) {
                reward = tier[1];
            } else {
                break;
            }
        }
        return reward;
    }

    /** For each contributor who is online right now, runs delivery on their
     *  own world's thread. Offline contributors keep their pending rewards. */
    private static void deliverToOnlineContributors(@Nonnull List<UUID> uuids) {
        for (UUID uuid : uuids) {
            PlayerRef playerRef = Universe.get().getPlayer(uuid);
            if (playerRef == null || !playerRef.isValid()) {
                continue;
            }
            UUID worldUuid = playerRef.getWorldUuid();
            if (worldUuid == null) {
                continue;
            }
            World world = Universe.get().getWorld(worldUuid);
            if (world == null) {
                continue;
            }
            world.execute(() -> {
                PlayerRef ref = Universe.get().getPlayer(uuid);
                if (ref == null || !ref.isValid()) {
                    return;
                }
                Ref<EntityStore> entityRef = ref.getReference();
                if (entityRef == null || !entityRef.isValid()) {
                    return;
                }
                deliverPendingRewards(entityRef.getStore(), entityRef, uuid);
            });
        }
    }

    /**
     * Grants every still-unclaimed pending reward for {@code uuid}, if any,
     * and returns how many were granted. Rewards that don't fit are queued
     * again.
     */
    public static synchronized int deliverPendingRewards(
            @Nonnull ComponentAccessor<EntityStore> accessor,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull UUID uuid) {
        if (dataFile == null) {
            return 0;
        }
        List<DungeonRewardData.PendingReward> rewards = dataFile.get().drainRewardsFor(uuid.toString());
        if (rewards.isEmpty()) {
            return 0;
        }

        int granted = 0;
        int totalAmountGranted = 0;
        boolean anyFailedToFit = false;
        for (DungeonRewardData.PendingReward reward : rewards) {
            if (!REWARD_TYPE_SPIRIT_STONE.equals(reward.getRewardType()) || reward.getAmount() <= 0) {
                continue;
            }
            if (grantSpiritStones(accessor, ref, reward.getAmount())) {
                granted++;
                totalAmountGranted += reward.getAmount();
            } else {
                anyFailedToFit = true;
                // Couldn't fit this reward into the inventory right now -
                // re-queue it unclaimed so a later pass can retry it.
                dataFile.get().addPendingReward(new DungeonRewardData.PendingReward(
                        reward.getPlayerUuid(), reward.getRewardType(),
                        reward.getAmount(), reward.getGrantedAtMillis()));
            }
        }
        dataFile.save();

        if (totalAmountGranted > 0 || anyFailedToFit) {
            PlayerRef playerRef = accessor.getComponent(ref, PlayerRef.getComponentType());
            if (playerRef != null && playerRef.isValid()) {
                if (totalAmountGranted > 0) {
                    playerRef.sendMessage(Text.of("server.cultivation.dungeon.playerMsg.rewardDelivered")
                            .param("amount", String.valueOf(totalAmountGranted)));
                }
                if (anyFailedToFit) {
                    playerRef.sendMessage(Text.of("server.cultivation.dungeon.playerMsg.rewardFailed"));
                }
            }
        }

        return granted;
    }

    /** Adds {@code amount} Spirit Stone items to the player's hotbar, or to
     *  their storage if the hotbar can't take them. */
    private static boolean grantSpiritStones(
            @Nonnull ComponentAccessor<EntityStore> accessor,
            @Nonnull Ref<EntityStore> ref,
            int amount) {
        ItemStack stack = new ItemStack("Cultivation_SpiritStone", amount);
        InventoryComponent.Hotbar hotbar = accessor.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
        if (hotbar != null && MarketCurrency.grantItem(hotbar.getInventory(), stack)) {
            return true;
        }
        InventoryComponent.Storage storage = accessor.getComponent(ref, InventoryComponent.Storage.getComponentType());
        return storage != null && MarketCurrency.grantItem(storage.getInventory(), stack);
    }

    /** Drops every registered encounter. */
    public static void clearAll() {
        ENCOUNTERS.clear();
    }
}
