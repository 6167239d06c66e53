package plugin.siren.Utils.Quest;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * What a quest grants.
 */
@FunctionalInterface
public interface QuestReward {

    /**
     * Grants the quest's reward.
     *
     * @param accessor the store accessor
     * @param ref the player's entity reference
     * @param receiver the receiving player, if known
     * @return {@code true} when the grant landed
     */
    boolean grant(@Nonnull ComponentAccessor<EntityStore> accessor,
                  @Nonnull Ref<EntityStore> ref,
                  @Nullable PlayerRef receiver);

    /**
     * The reward-mask bit this reward occupies; {@code 0} by default.
     */
    default int maskBit() {
        return 0;
    }
}
