package plugin.siren.Utils.Ascension;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.AscensionComponent;
import plugin.siren.Utils.Config.SecretRealmConfig;
import plugin.siren.Utils.Realm.SecretRealmManager;
import plugin.siren.Utils.Text;

/**
 * Stateless helpers for ascension rewards: the fragment bundle awarded on
 * completion and the manual-mode drop chance boost for players who have
 * already ascended.
 */
public final class AscensionRewards {

    private AscensionRewards() {}

    /**
     * Award up to {@link plugin.siren.Utils.Config.SecretRealmConfig#getAscensionRewardFragmentCount()}
     * fragments (one drop roll each) to the ascending player and tell them how many were granted.
     */
    public static void onCompleted(@Nonnull CommandBuffer<EntityStore> cb,
                                   @Nonnull Ref<EntityStore> ref,
                                   @Nonnull PlayerRef playerRef) {
        SecretRealmConfig cfg = Cultivation.getSecretRealmConfig().get();
        if (!cfg.isAscensionRewardEnabled()) return;

        int rolls = Math.max(0, cfg.getAscensionRewardFragmentCount());
        int granted = 0;
        for (int i = 0; i < rolls; i++) {
            if (SecretRealmManager.rollFragmentDrop(cb, ref, playerRef, 1.0f)) {
                granted++;
            }
        }
        if (granted > 0 && playerRef.isValid()) {
            playerRef.sendMessage(Text.of("server.cultivation.ascension.playerMsg.rewardFragments")
                    .param("count", String.valueOf(granted)));
        }
    }

    /**
     * Apply the "post-ascension" manual-mode drop chance boost, but only if
     * {@code hasAscended} is true and {@code baseChance} is positive — otherwise the
     * original {@code baseChance} is returned unchanged.
     */
    public static float boostManualChance(float baseChance, boolean hasAscended) {
        if (!hasAscended || baseChance <= 0f) return baseChance;
        SecretRealmConfig cfg = Cultivation.getSecretRealmConfig().get();
        float percent = Math.max(0f, cfg.getAscensionRewardManualBonusPercent());
        return baseChance * (1f + percent / 100f);
    }

    /**
     * Whether {@code ref} has a true ascension or at least one recorded ascension.
     */
    public static boolean hasAscended(@Nonnull ComponentAccessor<EntityStore> store,
                                      @Nonnull Ref<EntityStore> ref) {
        AscensionComponent ascComp = store.getComponent(ref, AscensionComponent.getComponentType());
        return ascComp != null && (ascComp.isTrueAscension() || ascComp.getAscensionCount() > 0);
    }
}
