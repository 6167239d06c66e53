package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathSystems;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import org.joml.Vector3d;

import plugin.siren.API.DaoEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Components.DaoComprehensionComponent;
import plugin.siren.ECS.Components.SkillTreeComponent;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.ECS.Components.TechniqueComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.Ascension.AscensionRewards;
import plugin.siren.Utils.Beast.BeastManager;
import plugin.siren.Utils.Config.BeastConfig;
import plugin.siren.Utils.Config.DaoConfig;
import plugin.siren.Utils.Config.RaceConfig;
import plugin.siren.Utils.Config.SecretRealmConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Dao.DaoComprehensionManager;
import plugin.siren.Utils.DaoManager;
import plugin.siren.Utils.Duel.DuelManager;
import plugin.siren.Utils.Manual.ManualManager;
import plugin.siren.Utils.Realm.SecretRealmManager;
import plugin.siren.Utils.Realm.SecretRealmSite;
import plugin.siren.Utils.Text;

/**
 * Handles cultivation side effects of a death: settles a victim's duel, credits the
 * killer (beast xp, karma, Dao deeds, Devil-path harvest) and rolls kill loot such as
 * spirit stones, beast eggs, manuals and cultivation cores.
 *
 * <h3>Core drops</h3>
 * Divine, Profound and Spirit cores are rolled in that order; the first successful
 * roll wins. All rates come from the spirit-core config.
 *
 * <h3>Item placement</h3>
 * Loot goes to the killer's hotbar, falling back to their storage when the hotbar is full.
 */
public class CultivationDeathSystem extends DeathSystems.OnDeathSystem {

    /**
     * Any entity with an EntityStatMap matches, so this system runs for player and NPC deaths
     * alike; the Player check below tells them apart.
     */
    private static final Query<EntityStore> QUERY =
            Query.and(EntityStatMap.getComponentType());

    private static final String SPIRIT_CORE_ITEM_ID  = "Cultivation_SpiritCore";
    private static final String PROFOUND_CORE_ITEM_ID = "Cultivation_ProfoundCore";
    private static final String DIVINE_CORE_ITEM_ID  = "Cultivation_DivineCore";
    // item id for the beast egg
    private static final String BEAST_EGG_ITEM_ID    = "Cultivation_SpiritBeastEgg";

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return QUERY;
    }

    @Override
    public void onComponentAdded(@Nonnull Ref<EntityStore> ref,
                                 @Nonnull DeathComponent component,
                                 @Nonnull Store<EntityStore> store,
                                 @Nonnull CommandBuffer<EntityStore> commandBuffer) {

        Damage damage = component.getDeathInfo();

        // Resolve the killer from the damage source; an invalid ref counts as no killer.
        boolean victimIsPlayer = store.getComponent(ref, Player.getComponentType()) != null;
        Ref<EntityStore> killerRef = null;
        if (damage != null) {
            if (damage.getSource() instanceof Damage.EntitySource e) {
                killerRef = e.getRef();
            }
        }
        // A killer whose ref is no longer valid is treated as no killer, so environmental and
        // stale-source deaths skip all crediting.
        if (killerRef != null && !killerRef.isValid()) {
            killerRef = null;
        }

        boolean beastLandedBlow = false;
        if (killerRef != null) {
            // a spirit beast's killing blow grants its own kill xp and is credited to its owner
            var beastTag = store.getComponent(killerRef,
                    plugin.siren.ECS.Components.BeastOwnerComponent
                            .getComponentType());
            if (beastTag != null) {
                // The beast's xp is credited before the killer is remapped to the owner, using the
                // multiplier for kills the beast landed itself.
                creditBeastKill(store, beastTag.getOwnerRef(), /*ownKill*/ true);
                beastLandedBlow = true;
                Ref<EntityStore> ownerRef = beastTag.getOwnerRef();
                // From here on the owner counts as the killer. An owner ref that is missing or
                // invalid leaves no killer, so only the duel settlement below still runs.
                killerRef = ownerRef != null && ownerRef.isValid() ? ownerRef : null;
            }
        }

        // on player death settle any running duel, whether or not there is a killer
        if (victimIsPlayer) {
            // This runs before the no-killer return so a duel also ends on a death with no
            // credited killer.
            resolveDuelDeath(store, ref, killerRef);
            // disturb any in-progress technique charge so it doesn't survive the death
            plugin.siren.Utils.TechniqueChargeManager.end(commandBuffer, ref,
                    store.getComponent(ref, PlayerRef.getComponentType()),
                    plugin.siren.Utils.TechniqueChargeManager.EndReason.DISTURBED);
        }

        // Need a killer to credit anything
        if (killerRef == null) return;

        Ref<EntityStore> finalKillerRef = killerRef;
        // A death caused by the dying entity itself earns nothing. Indexes are compared rather
        // than the refs themselves.
        if (finalKillerRef.getIndex() == ref.getIndex()) return;

        PlayerRef killerPlayerRef = store.getComponent(finalKillerRef, PlayerRef.getComponentType());
        // Only a valid player killer is credited; an NPC killer stops here.
        if (killerPlayerRef == null || !killerPlayerRef.isValid()) return;

        // a kill the beast landed was already credited as the beast's own kill above
        if (!beastLandedBlow) {
            // A kill the owner landed gives the summoned beast unscaled xp.
            creditBeastKill(store, finalKillerRef, /*ownKill*/ false);
        }

        // cache the killer's DaoComponent so it is fetched at most once for this death
        var deadKillerDao = new KillerDao(commandBuffer, finalKillerRef);
        // the comprehension component is only fetched when personal daos are credited
        var deadKillerComprehension = new ComprehensionHolder(commandBuffer, finalKillerRef);

        if (victimIsPlayer) {
            // isFarmedKill records this kill for its cooldown, so it must run exactly once per
            // player death. A second call would find its own record and report a farmed kill.
            boolean farmed = isFarmedKill(store, ref, killerPlayerRef);
            creditKillKarma(commandBuffer, finalKillerRef, killerPlayerRef,
                    farmed, deadKillerDao);
            // a farmed player kill earns nothing beyond the karma call above
            if (farmed) return;
        }

        // Dao deeds; a player kill always credits the killer's personal daos,
        // a monster kill landed by the beast does not.
        creditDaoDeeds(commandBuffer, finalKillerRef, killerPlayerRef, damage,
                deadKillerDao, deadKillerComprehension, victimIsPlayer, !victimIsPlayer && beastLandedBlow);

        // Reaching here with a killer means the damage was non-null, because the killer ref only
        // ever comes from its source. creditDaoDeeds relies on that when it reads the cause index.
        if (victimIsPlayer) {
            creditPlayerKill(commandBuffer, finalKillerRef, killerPlayerRef, deadKillerDao);
            // chance to take a manual from what the slain cultivator knew
            rollManualFromSlainCultivator(store, ref, finalKillerRef, killerPlayerRef);
            // Player kills never roll monster loot such as spirit stones, eggs, realm loot or
            // cores.
            return;
        }
        if (beastLandedBlow) return; // no loot when the beast landed the blow

        // dwelling: a chance the kill drops a Spirit Stone
        plugin.siren.Utils.Dwelling.DwellingManager.rollSpiritStoneDrop(store, finalKillerRef,
                killerPlayerRef,
                plugin.siren.Cultivation.getDwellingConfig().get().getSpiritStoneKillDropChance(),
                "server.cultivation.dwelling.playerMsg.stoneFromKill");

        // a chance to pull a spirit-beast egg from a slain monster, independent
        // of the cultivation-core roll so an egg and a core can both drop
        rollEggDrop(store, finalKillerRef, killerPlayerRef);

        // secret realms: a map fragment from any kill, and a bonus manual roll for a kill inside an open realm
        rollRealmLoot(store, finalKillerRef, killerPlayerRef);

        // slaying a Demonic Cultivator gets its own manual drop chance
        if (isDemonicCultivator(store, ref)) {
            ManualManager.rollAndAward(store, finalKillerRef, killerPlayerRef,
                    plugin.siren.Cultivation.getManualConfig().get()
                            .getManualDemonicCultivatorDropChance(),
                    "server.cultivation.manual.playerMsg.foundOnDemonicCultivator");
        }

        // Roll from highest tier down — first success wins
        String droppedItemId = rollCoreDrop();
        if (droppedItemId == null) return;

        // listeners may cancel the drop or replace the item
        plugin.siren.API.ItemEvents.PreLootDropEvent preDrop =
                new plugin.siren.API.ItemEvents.PreLootDropEvent(finalKillerRef, killerPlayerRef,
                        plugin.siren.API.ItemEvents.LootType.CULTIVATION_CORE, droppedItemId);
        if (!plugin.siren.API.ItemEvents.firePreLootDrop(preDrop)) return;
        // A listener may replace the item, so the replaced id is used for the inventory and the
        // final event.
        droppedItemId = preDrop.itemId();

        // Grab the killer's Hotbar component
        InventoryComponent.Hotbar hotbar = store.getComponent(finalKillerRef, InventoryComponent.Hotbar.getComponentType());
        if (hotbar == null) return;

        // Add the core to the inventory
        ItemStackTransaction transaction = hotbar.getInventory().addItemStack(
                new ItemStack(droppedItemId, 1)
        );

        // A non-null remainder means the hotbar could not take the single core. A fresh one-item
        // stack is then offered to storage.
        if (transaction.getRemainder() != null) {
            InventoryComponent.Storage storage = store.getComponent(finalKillerRef, InventoryComponent.Storage.getComponentType());
            if (storage == null || storage.getInventory().addItemStack(new ItemStack(droppedItemId, 1))
                    .getRemainder() != null) {
                // no room left for the core
                return;
            }
        }

        // notify listeners that the core was dropped to the killer
        plugin.siren.API.ItemEvents.fireLootDrop(new plugin.siren.API.ItemEvents.LootDropEvent(
                finalKillerRef, killerPlayerRef, plugin.siren.API.ItemEvents.LootType.CULTIVATION_CORE,
                droppedItemId));
    }

    // ---- pvp farming guard ----

    // killer -> victim -> last-kill time for the repeat-victim check, pruned
    // to the cooldown window on each call so it does not grow without bound.
    private static final java.util.Map<java.util.UUID, java.util.Map<java.util.UUID, Long>>
            RECENT_PLAYER_KILLS = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * True when this player-on-player kill should be discounted as farming. Guards:
     * <ul>
     *   <li><b>No victim identity.</b> A victim without a PlayerRef is treated as farmed.</li>
     *   <li><b>Victim-realm floor.</b> When {@code pkMinVictimRealm} is above 0, a victim
     *       without cultivation or below that realm is farmed.</li>
     *   <li><b>Same-victim cooldown.</b> The same killer killing the same victim again
     *       within {@code pkSameVictimCooldownSeconds} is farmed.</li>
     * </ul>
     * Records the kill for the cooldown check.
     */
    private static boolean isFarmedKill(Store<EntityStore> store,
                                        Ref<EntityStore> victimRef,
                                        PlayerRef killerPlayerRef) {
        final DaoConfig config = plugin.siren.Cultivation.getDaoConfig().get();

        // without a victim PlayerRef the cooldown key is impossible, so count it as farmed
        var victimPlayer = store.getComponent(victimRef, PlayerRef.getComponentType());
        if (victimPlayer == null) return true;

        // victim-realm floor, gated on the config knob
        if (config.getPkMinVictimRealm() > 0) {
            var victimCult = store.getComponent(victimRef, CultivationComponent.getComponentType());
            // The realm ordinal is compared directly to the config value. For example, a floor of
            // 2 marks victims at ordinals 0 and 1 as farmed.
            if (victimCult == null || victimCult.getRealm().ordinal() < config.getPkMinVictimRealm()) {
                return true;
            }
        }

        // same-victim cooldown. cooldown <= 0 disables it.
        long cooldownMs = (long) (config.getPkSameVictimCooldownSeconds() * 1000f);
        if (cooldownMs <= 0L) return false;

        java.util.UUID killerUuid = killerPlayerRef.getUuid();
        java.util.UUID victimUuid = victimPlayer.getUuid();
        long now = System.currentTimeMillis();

        java.util.Map<java.util.UUID, Long> byVictim = RECENT_PLAYER_KILLS.computeIfAbsent(
                killerUuid, k -> new java.util.concurrent.ConcurrentHashMap<>());

        // prune victims outside the cooldown window
        byVictim.values().removeIf(t -> now - t > cooldownMs);

        // The time is recorded even for a farmed kill, so repeated kills keep sliding the window.
        // With a 60 s cooldown, kills at 0 s, 50 s and 100 s make both the second and third count
        // as farmed.
        Long last = byVictim.put(victimUuid, now);
        // The bound is inclusive and matches the prune's strict ">". A repeat exactly cooldownMs
        // later is still farmed.
        return last != null && (now - last) <= cooldownMs;
    }

    /** Drops a killer's recent-kill records. */
    public static void forget(@Nonnull java.util.UUID killerUuid) {
        // Only entries keyed by this killer are removed; records of them as a victim under other
        // killers stay.
        RECENT_PLAYER_KILLS.remove(killerUuid);
    }

    /**
     * Karma hook for a player kill, handled inside {@code DaoManager}. Inert when karma is
     * disabled or the killer has no cultivation. {@code farmed} marks a discounted kill.
     */
    private static void creditKillKarma(CommandBuffer<EntityStore> buffer,
                                        Ref<EntityStore> killerRef,
                                        PlayerRef killerPlayerRef,
                                        boolean farmed,
                                        KillerDao killerDao) {
        // The karma switch is checked first, so a killer's Dao component is never fetched or
        // created while karma is off.
        if (!plugin.siren.Utils.DaoManager.isKarmaEnabled()) return;

        CultivationComponent comp = buffer.getComponent(killerRef, CultivationComponent.getComponentType());
        if (comp == null) return;

        plugin.siren.Utils.DaoManager.addKillKarma(killerDao.get(), comp, farmed, killerPlayerRef);
    }

    /**
     * Credits a kill as a Dao deed. Personal daos are notified unless
     * {@code isBeastKill}. When Daos are enabled, the element of the death
     * {@link DamageCause} feeds affinity + drift, a Yin/Yang user shifts towards Yin
     * (amplified at night), and the killer's path is refreshed.
     */
    private static void creditDaoDeeds(CommandBuffer<EntityStore> buffer,
                                       Ref<EntityStore> killerRef,
                                       PlayerRef killerPlayerRef,
                                       Damage deathDamage,
                                       KillerDao killerDao,
                                       ComprehensionHolder comprehension,
                                       boolean victimIsPlayer,
                                       boolean isBeastKill) {
        if (!isBeastKill) {
            // make sure the comprehension component exists before personal daos read the kill
            comprehension.get();
            plugin.siren.Utils.Dao.BuiltInPersonalDaos.onKill(buffer, killerRef, killerPlayerRef, victimIsPlayer);
        }
        // element daos.
        DaoConfig config = plugin.siren.Cultivation.getDaoConfig().get();
        if (!config.isDaoEnabled()) return;

        CultivationComponent comp = buffer.getComponent(killerRef, CultivationComponent.getComponentType());
        if (comp == null) return;

        DaoComponent dao = killerDao.get();

        // the death cause may map to an element, whose affinity then grows
        DamageCause cause = DamageCause.getAssetMap().getAsset(deathDamage.getDamageCauseIndex());
        // A cause missing from the asset map, or one with no element, skips the affinity gain. The
        // Yin shift and path refresh below still happen.
        DaoElement element = cause == null ? null : DaoElement.fromDamageCauseId(cause.getId());
        if (element != null) {
            DaoManager.addAffinityAndDrift(buffer, killerRef, dao, comp, element,
                    config.getDaoAffinityPerElementalKill(), killerPlayerRef);
        }

        // yin/yang alignment: killing shifts towards Yin, more so at night
        if (config.isNightKillYinEnabled() && DaoManager.isYinYangActive(comp)) {
            float amount = config.getKillYinAmount();
            // The night multiplier scales the base amount; for example, 2 at night with a
            // multiplier of 1.5 shifts by 3.
            if (DaoManager.isNight(buffer)) amount *= config.getNightKillYinMultiplier();
            // the shift uses the killer's race Yin bias
            RaceConfig cfg = Cultivation.getRaceConfig(CultivationManager.getRace(buffer, killerRef));
            DaoManager.shiftAlignment(buffer, killerRef, dao, amount, true, cfg.getQiAlignmentYinBiasPercent());
        }
        // The path is refreshed after every credited kill while Daos are enabled, even when no
        // element or alignment changed.
        DaoManager.refreshPath(dao, comp, killerPlayerRef);
    }

    /**
     * Settles a player's duel death: when the dead player was in a duel, the opponent
     * wins, the end event fires, the wager is paid out and both sides are told.
     */
    private static void resolveDuelDeath(@Nonnull Store<EntityStore> store,
                                         @Nonnull Ref<EntityStore> victimRef,
                                         @Nullable Ref<EntityStore> killerRef) {
        // only a victim with a PlayerRef can be in a duel
        var victimPlayer = store.getComponent(victimRef, PlayerRef.getComponentType());
        if (victimPlayer == null) return;
        // Ending the duel removes it, so a null result means no duel and a second death cannot pay
        // out twice.
        DuelManager.Duel ended = DuelManager.endDuel(victimPlayer.getUuid());
        if (ended == null) return;

        // The recorded opponent wins whoever landed the blow, including deaths with no killer.
        java.util.UUID winnerUuid = ended.opponent();
        // The end event fires before the payout.
        plugin.siren.API.DuelEvents.fireDuelEnd(new plugin.siren.API.DuelEvents.DuelEndEvent(
                winnerUuid, victimPlayer.getUuid(), ended.wager(),
                plugin.siren.API.DuelEvents.DuelEndReason.DEATH));
        DuelManager.payout(winnerUuid, victimPlayer.getUuid(), ended.wager());

        PlayerRef winnerPlayer = Universe.get().getPlayer(winnerUuid);
        String winnerName = winnerPlayer == null ? "" : winnerPlayer.getUsername();
        if (winnerPlayer != null && winnerPlayer.isValid()) {
            winnerPlayer.sendMessage(plugin.siren.Utils.Text.of("server.cultivation.duel.playerMsg.wonByKill").param("player", victimPlayer.getUsername()));
        }
        if (victimPlayer.isValid()) {
            victimPlayer.sendMessage(plugin.siren.Utils.Text.of("server.cultivation.duel.playerMsg.lostByDeath").param("player", winnerName));
        }
        // Stale duels are swept only after this duel has been settled.
        DuelManager.sweepStale();
    }

    /**
     * A Devil-path player who kills another player harvests the soul: a flat qi
     * gain. Other paths get nothing here.
     */
    private static void creditPlayerKill(CommandBuffer<EntityStore> buffer,
                                         Ref<EntityStore> killerRef,
                                         PlayerRef killerPlayerRef,
                                         KillerDao killerDao) {
        DaoConfig config = plugin.siren.Cultivation.getDaoConfig().get();
        if (!config.isPathEnabled()) return;

        CultivationComponent comp = buffer.getComponent(killerRef, CultivationComponent.getComponentType());
        if (comp == null) return;

        // Only the Devil path harvests; this also creates the Dao component if it is missing.
        if (DaoManager.getPath(killerDao.get(), comp) != plugin.siren.ECS.Dao.CultivationPath.DEVIL) {
            return;
        }
        // listeners may cancel the harvest or change the qi amount
        DaoEvents.PreDevilHarvestEvent pre =
                new DaoEvents.PreDevilHarvestEvent(killerRef, killerPlayerRef, config.getPathDevilPkQiReward());
        if (!DaoEvents.firePreDevilHarvest(pre)) return;
        float qi = pre.qi();
        // A listener that sets qi to zero or below cancels the gain, the message and the harvest
        // event.
        if (qi > 0) {
            CultivationManager.addQi(buffer, killerRef, comp, qi, killerPlayerRef);
            // The message shows the qi truncated; for example, 12.7 is shown as 12.
            killerPlayerRef.sendMessage(Text.of("server.cultivation.dao.playerMsg.devilHarvest").param("qi", String.valueOf((int) qi)));
            DaoEvents.fireDevilHarvest(new DaoEvents.DevilHarvestEvent(killerRef, killerPlayerRef, qi));
        }
    }

    /**
     * True when the victim is an NPC whose role name is in the configured,
     * comma-separated Demonic Cultivator role list (case-insensitive). An unavailable
     * NPC component type counts as "not a Demonic Cultivator".
     */
    private static boolean isDemonicCultivator(Store<EntityStore> store, Ref<EntityStore> victimRef) {
        String allowlist = Cultivation.getManualConfig().get().getManualDemonicCultivatorNpcRoles();
        // A blank role list disables the Demonic Cultivator drop before any component is read.
        if (allowlist.isBlank()) return false;

        var npcType = NPCEntity.getComponentType();
        // When the NPC component type is unavailable, no victim can match.
        if (npcType == null) return false;

        var npc = store.getComponent(victimRef, npcType);
        if (npc == null) return false;
        String role = npc.getRoleName();
        if (role == null || role.isBlank()) return false;

        // Entries are trimmed and compared without case, so "Cultist, Demon_Monk" matches the role
        // "demon_monk". Empty entries never match, because role is non-blank here.
        for (String allowed : allowlist.split(",")) {
            if (allowed.trim().equalsIgnoreCase(role)) return true;
        }
        return false;
    }

    /**
     * Rolls a manual drop from a slain player: the techniques they learned and the
     * skill nodes they unlocked are the candidates, at the player-kill drop chance.
     * Does nothing when the victim knew nothing.
     */
    private static void rollManualFromSlainCultivator(Store<EntityStore> store,
                                                      Ref<EntityStore> victimRef,
                                                      Ref<EntityStore> killerRef,
                                                      PlayerRef killerPlayerRef) {
        var victimTechniques = store.getComponent(victimRef, TechniqueComponent.getComponentType());
        var victimSkills = store.getComponent(victimRef, SkillTreeComponent.getComponentType());
        var learned = victimTechniques == null ? java.util.Set.<String>of() : victimTechniques.getLearnedTechniqueIds();
        var unlocked = victimSkills == null ? java.util.Set.<String>of() : victimSkills.getUnlockedNodeIds();
        // A victim with no learned techniques and no unlocked nodes gives no candidates, so no
        // roll is made.
        if (learned.isEmpty() && unlocked.isEmpty()) return;

        ManualManager.rollAndAwardFromKnowledge(store, killerRef, killerPlayerRef,
                plugin.siren.Cultivation.getManualConfig().get().getManualPlayerKillDropChance(),
                learned, unlocked, "server.cultivation.manual.playerMsg.foundOnCultivator");
    }

    // ---- spirit-beast xp grant ----

    /**
     * Awards spirit-beast xp to the owner's summoned beast for a kill. A kill the
     * beast landed itself is scaled by the own-kill multiplier. Does nothing when
     * beasts are disabled, the owner ref is missing or invalid, or no beast is summoned.
     */
    private static void creditBeastKill(Store<EntityStore> store,
                                        @Nullable Ref<EntityStore> ownerRef,
                                        boolean ownerWasLandingBlow) {
        if (!plugin.siren.Utils.Beast.BeastManager.isEnabled()) return;
        if (ownerRef == null || !ownerRef.isValid()) return;

        var beast = store.getComponent(ownerRef, SpiritBeastComponent.getComponentType());
        if (beast == null || !beast.hasBeast() || !beast.isSummoned()) return;

        // configured per-kill xp, scaled when the beast landed the blow itself
        BeastConfig bcfg = plugin.siren.Cultivation.getBeastConfig().get();
        // For example, 10 xp per kill with an own-kill multiplier of 1.5 gives 15 when the beast
        // landed the blow, and 10 otherwise.
        float gain = bcfg.getBeastXpPerKill()
                * (ownerWasLandingBlow ? bcfg.getBeastXpOwnKillMultiplier() : 1.0f);
        var ownerPlayer = store.getComponent(ownerRef, PlayerRef.getComponentType());
        plugin.siren.Utils.Beast.BeastManager.addXp(store, ownerRef, beast, gain, ownerPlayer);
    }

    private static void rollRealmLoot(Store<EntityStore> store, Ref<EntityStore> killerRef, PlayerRef killerPlayerRef) {
        SecretRealmConfig config = Cultivation.getSecretRealmConfig().get();
        // The fragment roll happens for every monster kill, before and regardless of the position
        // check below.
        SecretRealmManager.rollFragmentDrop(store, killerRef, killerPlayerRef, config.getFragmentKillDropChance());
        TransformComponent transform = store.getComponent(killerRef, TransformComponent.getComponentType());
        if (transform == null) return;
        // The realm lookup uses the killer's position, not the victim's.
        Vector3d pos = transform.getPosition();
        // The position is floored before the chunk conversion so negative coordinates round down;
        // for example, x = -0.5 becomes block -1, not 0.
        SecretRealmSite site = SecretRealmManager.getOpenSite(store.getExternalData().getWorld().getName(),
                ChunkUtil.chunkCoordinate((int) Math.floor(pos.x)), ChunkUtil.chunkCoordinate((int) Math.floor(pos.z)));
        if (site == null) return;
        // The Immortal Court has its own bonus chance, and an ascended killer gets it boosted.
        float chance = site.isImmortalCourt() ? config.getCourtManualBonusDropChance() : config.getManualBonusDropChance();
        ManualManager.rollAndAward(store, killerRef, killerPlayerRef,
                AscensionRewards.boostManualChance(chance, AscensionRewards.hasAscended(store, killerRef)),
                "server.cultivation.realm.playerMsg.manualFound");
    }

    /**
     * A low-rate roll on a slain monster to drop a spirit-beast egg into the
     * killer's hotbar, or their storage when the hotbar is full. The player is told
     * only when the egg was stored; with no room nothing is given.
     */
    private static void rollEggDrop(Store<EntityStore> store,
                                    Ref<EntityStore> droppedTo,
                                    PlayerRef killerPlayerRef) {
        if (!BeastManager.isEnabled()) return;
        float chance = Cultivation.getBeastConfig().get().getEggKillDropChance();
        // nextFloat is in [0, 1), so a chance of 1 always drops and 0.05 drops about 5% of the
        // time. A chance of zero or less returns before any random draw.
        if (chance <= 0f || ThreadLocalRandom.current().nextFloat() >= chance) return;

        plugin.siren.API.ItemEvents.PreLootDropEvent preDrop =
                new plugin.siren.API.ItemEvents.PreLootDropEvent(droppedTo, killerPlayerRef,
                        plugin.siren.API.ItemEvents.LootType.BEAST_EGG, BEAST_EGG_ITEM_ID);
        if (!plugin.siren.API.ItemEvents.firePreLootDrop(preDrop)) return;
        String eggItemId = preDrop.itemId();

        InventoryComponent.Hotbar hotbar = store.getComponent(droppedTo,
                InventoryComponent.Hotbar.getComponentType());
        if (hotbar == null) return;

        // A one-item stack is either placed whole or left whole as remainder, so hotbar and
        // storage are tried as alternatives.
        ItemStackTransaction tx = hotbar.getInventory().addItemStack(new ItemStack(eggItemId, 1));
        if (tx.getRemainder() != null) {
            InventoryComponent.Storage storage = store.getComponent(droppedTo,
                    InventoryComponent.Storage.getComponentType());
            if (storage != null) {
                if (storage.getInventory().addItemStack(new ItemStack(eggItemId, 1))
                        .getRemainder() != null) {
                    // no room left for the egg
                    return;
                }
            } else {
                return;
            }
        }
        // The player is told and the drop event fires only after the egg landed in the hotbar or
        // storage.
        killerPlayerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.eggFound"));
        plugin.siren.API.ItemEvents.fireLootDrop(new plugin.siren.API.ItemEvents.LootDropEvent(
                droppedTo, killerPlayerRef, plugin.siren.API.ItemEvents.LootType.BEAST_EGG,
                eggItemId));
    }

    // ---- roll logic ----

    /**
     * Returns the item ID to drop, or {@code null} for no drop.
     * Checks from highest tier to lowest; first successful roll wins.
     */
    @Nullable
    private static String rollCoreDrop() {
        var cfg = Cultivation.getSpiritCoreConfig().get();

        // The effective rates compound. With divine 0.01, profound 0.05 and spirit 0.2, the
        // outcomes are Divine 1%, Profound 0.99 × 0.05 = 4.95% and Spirit 0.99 × 0.95 × 0.2 =
        // 18.81%.
        if (ThreadLocalRandom.current().nextFloat() < cfg.getDivineCoreDropChance()) {
            return DIVINE_CORE_ITEM_ID;
        }
        if (ThreadLocalRandom.current().nextFloat() < cfg.getProfoundCoreDropChance()) {
            return PROFOUND_CORE_ITEM_ID;
        }
        if (ThreadLocalRandom.current().nextFloat() < cfg.getSpiritCoreDropChance()) {
            return SPIRIT_CORE_ITEM_ID;
        }
        return null;
    }

    /**
     * Lazy handle to the killer's {@link DaoComponent} for one death, so it is
     * fetched at most once and only when a consumer needs it.
     */
    private static final class KillerDao {
        private final CommandBuffer<EntityStore> buffer;
        private final Ref<EntityStore> ref;
        @Nullable private DaoComponent dao;

        private KillerDao(CommandBuffer<EntityStore> buffer, Ref<EntityStore> ref) {
            this.buffer = buffer;
            this.ref = ref;
        }

        @Nonnull
        private DaoComponent get() {
            // After the first call the component is cached non-null, so later calls reuse it
            // without touching the buffer.
            if (dao == null) dao = DaoManager.getOrCreate(buffer, ref);
            return dao;
        }
    }

    /**
     * Lazy handle to the killer's {@link DaoComprehensionComponent} for one death,
     * fetched (or created) at most once and only when needed.
     */
    private static final class ComprehensionHolder {
        private final CommandBuffer<EntityStore> buffer;
        private final Ref<EntityStore> ref;
        @Nullable private DaoComprehensionComponent comp;

        private ComprehensionHolder(CommandBuffer<EntityStore> buffer, Ref<EntityStore> ref) {
            this.buffer = buffer;
            this.ref = ref;
        }

        @Nonnull
        private DaoComprehensionComponent get() {
            // Creation happens on the first call only; creditDaoDeeds makes that call only when
            // personal daos are credited.
            if (comp == null) comp = DaoComprehensionManager.getOrCreate(buffer, ref);
            return comp;
        }
    }
}
