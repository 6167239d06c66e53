package plugin.siren.Commands.Cultivation.Profile;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.Components.CultivationProfilesComponent;
import plugin.siren.Utils.ProfileManager;
import plugin.siren.Utils.Text;

/** What the profile commands and page tell the player. */
public final class ProfileMessages {

    private ProfileMessages() {}

    /** Ends the player's test profile if it has run out, telling them so. */
    public static void expire(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef) {
        if (ProfileManager.expireTest(store, ref, playerRef, System.currentTimeMillis())) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.profile.playerMsg.testExpired"));
        }
    }

    /** The player's profiles component while a test profile runs; otherwise tells them none runs and gives null. */
    @Nullable
    public static CultivationProfilesComponent requireTestActive(@Nonnull Store<EntityStore> store,
                                                                 @Nonnull Ref<EntityStore> ref,
                                                                 @Nonnull PlayerRef playerRef) {
        if (ProfileManager.isTestActive(store, ref)) {
            return store.getComponent(ref, CultivationProfilesComponent.getComponentType());
        }
        sendError(playerRef, ProfileManager.Result.NO_TEST);
        return null;
    }

    /** Tells the player why a profile action was refused. */
    public static void sendError(@Nonnull PlayerRef playerRef, @Nonnull ProfileManager.Result result) {
        playerRef.sendMessage(errorMessage(result));
    }

    /** Why a profile action was refused, e.g. {@code server.commands.cultivation.profile.error.noTest}. */
    @Nonnull
    public static Message errorMessage(@Nonnull ProfileManager.Result result) {
        return Text.of("server.commands.cultivation.profile.error." + switch (result) {
            case OK -> "none";
            case NOT_READY -> "notReady";
            case BUSY -> "busy";
            case TEST_ACTIVE -> "testActive";
            case NO_TEST -> "noTest";
            case UNKNOWN_PROFILE -> "unknownProfile";
            case ACTIVE_PROFILE -> "activeProfile";
            case LIMIT_REACHED -> "limitReached";
            case BAD_NAME -> "badName";
        }).param("max", String.valueOf(ProfileManager.MAX_PROFILES));
    }
}
