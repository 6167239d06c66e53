package plugin.siren.API;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.function.Consumer;

import javax.annotation.Nullable;

/**
 * Events of the narrative campaigns: starting one, finishing a chapter and finishing the whole
 * campaign.
 *
 * <p>Each event type has {@code on…(listener)} to listen and {@code fire…(event)} to raise it;
 * {@link #unregister} removes a listener. A {@code Pre…} event is raised before the action: a
 * listener that cancels it makes {@code firePre…} return {@code false} and the action is skipped.
 */
public final class CampaignEvents {

    private static final EventBus BUS = new EventBus();

    private CampaignEvents() {}

    /** Removes {@code listener} from the event types of this class it listens to. */
    public static void unregister(Consumer<?> listener) {
        BUS.unregister(listener);
    }

    /** A campaign is about to be started. Cancellable. */
    public static final class PreCampaignStartEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final String campaignId;

        public PreCampaignStartEvent(Ref<EntityStore> ref, @Nullable PlayerRef player, String campaignId) {
            this.ref = ref;
            this.player = player;
            this.campaignId = campaignId;
        }

        public Ref<EntityStore> ref() {
            return ref;
        }

        public @Nullable PlayerRef player() {
            return player;
        }

        public String campaignId() {
            return campaignId;
        }
    }

    public static void onPreCampaignStart(Consumer<PreCampaignStartEvent> listener) {
        BUS.register(PreCampaignStartEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreCampaignStart(PreCampaignStartEvent event) {
        return BUS.firePre(event);
    }

    /** A campaign was started. */
    public record CampaignStartEvent(Ref<EntityStore> ref, @Nullable PlayerRef player, String campaignId) {}

    public static void onCampaignStart(Consumer<CampaignStartEvent> listener) {
        BUS.register(CampaignStartEvent.class, listener);
    }

    public static void fireCampaignStart(CampaignStartEvent event) {
        BUS.fire(event);
    }

    /** A chapter of a campaign was finished (0-based index); {@code finalChapter} when it was the last. */
    public record CampaignChapterCompleteEvent(
            Ref<EntityStore> ref, @Nullable PlayerRef player, String campaignId, int chapterIndex,
            boolean finalChapter) {}

    public static void onCampaignChapterComplete(Consumer<CampaignChapterCompleteEvent> listener) {
        BUS.register(CampaignChapterCompleteEvent.class, listener);
    }

    public static void fireCampaignChapterComplete(CampaignChapterCompleteEvent event) {
        BUS.fire(event);
    }

    /** A whole campaign was finished. */
    public record CampaignCompleteEvent(Ref<EntityStore> ref, @Nullable PlayerRef player, String campaignId) {}

    public static void onCampaignComplete(Consumer<CampaignCompleteEvent> listener) {
        BUS.register(CampaignCompleteEvent.class, listener);
    }

    public static void fireCampaignComplete(CampaignCompleteEvent event) {
        BUS.fire(event);
    }
}
