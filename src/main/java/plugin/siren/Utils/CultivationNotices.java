/*
 * Subscribes handlers to the plugin's cultivation events so that they show full-screen titles and
 * corner notifications, each checked live against the current config. A breakthrough shows a large
 * title to the player. It also shows a smaller title naming that player to every other valid
 * player in the same world whose chunk lies within the configured radius on both X and Z.
 * Advancement and demotion titles pair the realm with the stage through stage(). Skill unlocks,
 * life-bound level-ups and ritual starts go through notify, which has its own toggle.
 */
package plugin.siren.Utils;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.protocol.packets.interface_.NotificationStyle;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.EventTitleUtil;
import com.hypixel.hytale.server.core.util.NotificationUtil;

import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.API.CultivationEvents;
import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.CultivationConfig;

/**
 * Full-screen titles on top of the chat lines for a breakthrough, an advancement and a demotion
 * (Notice-Titles-Enabled); a breakthrough is also shown, smaller, to players within
 * Breakthrough-Title-Radius-Chunks. Corner notifications tell of the smaller things.
 */
public final class CultivationNotices {

    private CultivationNotices() {
    }

    public static void registerHooks() {
        CultivationEvents.onBreakthrough(event -> {
            // The config is fetched on every event rather than cached, so switching a toggle takes
            // effect without registering the handlers again.
            if (!config().isNoticeTitlesEnabled() || !valid(event.player())) return;
            EventTitleUtil.showEventTitleToPlayer(event.player(), Text.of("server.cultivation.notice.breakthrough"),
                    Text.of(event.newRealm().getTranslationKey()), true);
            // A radius of 0 or less, or no known position for the player who broke through, ends
            // the handler after that player's own title.
            int radius = config().getBreakthroughTitleRadiusChunks();
            Vector3d pos = position(event.ref());
            if (radius <= 0 || pos == null) return;
            // The world comes from the store of the player who broke through, so only players in
            // that same world are considered.
            World world = event.ref().getStore().getExternalData().getWorld();
            for (PlayerRef other : world.getPlayerRefs()) {
                // The player who broke through is skipped because they already got the large
                // title. Invalid players, and players without a transform, get null and are passed
                // over.
                Vector3d at = valid(other) && !other.equals(event.player()) ? position(other.getReference()) : null;
                // This is a square test on chunk distance. With radius 2 and the source in chunk
                // (10, 4), a player in chunk (12, 2) gets the title, while a player in chunk (13,
                // 4) does not.
                if (at != null && Math.abs(chunk(at.x) - chunk(pos.x)) <= radius && Math.abs(chunk(at.z) - chunk(pos.z)) <= radius) {
                    EventTitleUtil.showEventTitleToPlayer(other, Text.of("server.cultivation.notice.breakthroughNearby")
                            .param("player", event.player().getUsername()), Text.of(event.newRealm().getTranslationKey()), false);
                }
            }
        });
        CultivationEvents.onAdvancement(event -> {
            if (!config().isNoticeTitlesEnabled() || !valid(event.player())) return;
            EventTitleUtil.showEventTitleToPlayer(event.player(), Text.of("server.cultivation.notice.advancement"),
                    stage(event.realm().getTranslationKey(), event.newStage().getTranslationKey()), true);
        });
        CultivationEvents.onDemotion(event -> {
            // A demotion that leaves the stage unchanged shows nothing.
            if (!config().isNoticeTitlesEnabled() || !valid(event.player()) || event.fromStage() == event.toStage()) return;
            EventTitleUtil.showEventTitleToPlayer(event.player(), Text.of("server.cultivation.notice.demoted"),
                    stage(event.realm().getTranslationKey(), event.toStage().getTranslationKey()), true);
        });
        // The corner notifications (Notice-Notifications-Enabled).
        CultivationEvents.onSkillUnlock(event -> notify(event.player(), Text.of("server.customUI.cultivation.skilltree.playerMsg.unlocked")));
        CultivationEvents.onLifeBoundLevelUp(event -> notify(event.owner(),
                Text.of("server.cultivation.notice.lifeBoundLevel").param("level", event.level())));
        CultivationEvents.onRitualStart(event -> notify(event.player(), Text.of("server.cultivation.notice.ritualStarted")));
    }

    /**
     * This is gated by the notification toggle, separate from the title toggle. A null or invalid
     * player ref is dropped before getPacketHandler is reached.
     */
    private static void notify(@Nullable PlayerRef playerRef, Message message) {
        if (config().isNoticeNotificationsEnabled() && valid(playerRef)) {
            NotificationUtil.sendNotification(playerRef.getPacketHandler(), message, null, null, null, NotificationStyle.Default);
        }
    }

    private static CultivationConfig config() {
        return Cultivation.getCultivationConfig().get();
    }

    private static boolean valid(@Nullable PlayerRef playerRef) {
        return playerRef != null && playerRef.isValid();
    }

    private static Message stage(String realmKey, String stageKey) {
        return Text.of("server.cultivation.notice.stage").param("realm", Text.of(realmKey)).param("stage", Text.of(stageKey));
    }

    /**
     * Flooring before the cast keeps negative coordinates in the right block: -0.5 becomes block
     * -1, not 0, before it is converted to a chunk.
     */
    private static int chunk(double coordinate) {
        return ChunkUtil.chunkCoordinate((int) Math.floor(coordinate));
    }

    @Nullable
    private static Vector3d position(@Nullable Ref<EntityStore> ref) {
        // Returns null for a null or invalid ref, or for an entity without a TransformComponent,
        // and callers treat null as having no position.
        if (ref == null || !ref.isValid()) return null;
        Store<EntityStore> store = ref.getStore();
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        return transform == null ? null : transform.getPosition();
    }
}
