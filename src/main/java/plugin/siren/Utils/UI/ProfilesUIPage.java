/*
 * Builds the Profiles page from the profile names, active profile and test state that
 * `ProfileManager` keeps for the viewer. Each button carries an Activating binding whose payload
 * holds an action and, where needed, a profile or the typed name. `ProfilesEventData.CODEC`
 * decodes that payload for `handleDataEvent`, which calls the matching `ProfileManager` operation.
 * The outcome is stored in `status`, and `rebuild` runs `build` again so the line shows it. While
 * a test is active, Switch, Save and Start Test are disabled and left unbound.
 */
package plugin.siren.Utils.UI;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.Commands.Cultivation.Profile.ProfileMessages;
import plugin.siren.Utils.ProfileManager;
import plugin.siren.Utils.Text;

/**
 * The Profiles page, opened from the settings page or {@code /cultivation profile}: the saved
 * profiles with a button to switch to or delete each, a name field with Save (the current state
 * under that name, which becomes the active profile), and the test profile's start and end
 * buttons with the time it has left. After every action the page is built anew, with the outcome
 * in its status line.
 */
public class ProfilesUIPage extends InteractiveCustomUIPage<ProfilesUIPage.ProfilesEventData> {

    private static final String DOCUMENT_PATH = "Pages/Cultivation/ProfilesPage.ui";
    private static final String ROW_PATH = "Pages/Cultivation/ProfileRow.ui";
    /**
     * The rows are addressed as `#ProfileList[index]`, so each row's index must match the order in
     * which it was appended.
     */
    private static final String LIST = "#ProfileList";

    /** The outcome of the last action, shown in the status line. */
    @Nullable
    private Message status;

    public ProfilesUIPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismiss, ProfilesEventData.CODEC);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));
        PlayerRef viewer = store.getComponent(ref, PlayerRef.getComponentType());
        // The layout is appended first, so an invalid viewer still gets the page, only without
        // data.
        if (viewer == null || !viewer.isValid()) return;

        long now = System.currentTimeMillis();
        boolean testing = ProfileManager.isTestActive(store, ref);
        String active = ProfileManager.getActive(viewer.getUuid());
        List<String> names = ProfileManager.getProfiles(viewer.getUuid());

        commandBuilder.set("#ActiveLabel.TextSpans", Text.of(testing
                ? "server.customUI.cultivation.profiles.activeTesting"
                : "server.customUI.cultivation.profiles.active").param("profile", active));
        commandBuilder.set("#CountLabel.TextSpans", Text.of("server.customUI.cultivation.profiles.count")
                .param("count", names.size()).param("max", ProfileManager.MAX_PROFILES));
        commandBuilder.set("#EmptyLabel.Visible", names.isEmpty());

        String rowDocument = CultivationAPI.document(palette, ROW_PATH);
        for (int index = 0; index < names.size(); index++) {
            String name = names.get(index);
            String row = LIST + "[" + index + "]";
            // The match ignores case, so a saved "Main" counts as the active profile "main".
            boolean isActive = name.equalsIgnoreCase(active);
            // The row must be appended before its fields are set, because `row` points at the
            // index this append fills.
            commandBuilder.append(LIST, rowDocument);
            commandBuilder.set(row + " #Name.TextSpans", Text.of(isActive
                    ? "server.customUI.cultivation.profiles.rowActive"
                    : "server.customUI.cultivation.profiles.row").param("profile", name));
            // The active row can be neither switched to nor deleted, and no row can be switched to
            // during a test.
            commandBuilder.set(row + " #SwitchButton.Disabled", isActive || testing);
            commandBuilder.set(row + " #DeleteButton.Disabled", isActive);
            // Bindings are added only for enabled buttons, so a disabled button sends nothing.
            if (!isActive && !testing) bind(eventBuilder, row + " #SwitchButton", ProfilesEventData.ACTION_SWITCH, name);
            if (!isActive) bind(eventBuilder, row + " #DeleteButton", ProfilesEventData.ACTION_DELETE, name);
        }

        commandBuilder.set("#SaveButton.Disabled", testing);
        // Save sends the value of `#NameInput` rather than a fixed profile. It is bound even while
        // disabled during a test.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#SaveButton", new EventData()
                .append(ProfilesEventData.KEY_ACTION, ProfilesEventData.ACTION_SAVE)
                .append(ProfilesEventData.KEY_NAME, "#NameInput.Value"));

        // Time left is rounded up to whole minutes and is at least 1, e.g. 60001 ms shows 2 and 0
        // ms shows 1.
        long remaining = ProfileManager.getTestRemainingMillis(viewer.getUuid(), now);
        commandBuilder.set("#TestLabel.TextSpans", testing
                ? Text.of("server.customUI.cultivation.profiles.testRunning")
                        .param("minutes", String.valueOf(Math.max(1L, (remaining + 59_999L) / 60_000L)))
                : Text.of("server.customUI.cultivation.profiles.testNone")
                        .param("minutes", String.valueOf(ProfileManager.TEST_DURATION_MILLIS / 60_000L)));
        commandBuilder.set("#StartTestButton.Disabled", testing);
        commandBuilder.set("#EndTestButton.Disabled", !testing);
        // Exactly one of Start and End is bound, depending on whether a test is running.
        if (!testing) bind(eventBuilder, "#StartTestButton", ProfilesEventData.ACTION_START_TEST, null);
        if (testing) bind(eventBuilder, "#EndTestButton", ProfilesEventData.ACTION_END_TEST, null);
        bind(eventBuilder, "#BackButton", ProfilesEventData.ACTION_BACK, null);

        // Before any action, an empty raw message blanks the status line.
        commandBuilder.set("#StatusLabel.TextSpans", status == null ? Message.raw("") : status);
    }

    /**
     * Page-level buttons pass a null profile, so the key is left out and `data.profile` decodes as
     * null.
     */
    private static void bind(@Nonnull UIEventBuilder eventBuilder, @Nonnull String selector, @Nonnull String action,
                             @Nullable String profile) {
        EventData data = new EventData().append(ProfilesEventData.KEY_ACTION, action);
        if (profile != null) data.append(ProfilesEventData.KEY_PROFILE, profile);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, selector, data);
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull ProfilesEventData data) {
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid() || data.action == null) return;
        // Back only navigates to the settings page. It skips `ProfileMessages.expire` and leaves
        // the status as it is.
        if (ProfilesEventData.ACTION_BACK.equals(data.action)) {
            CultivationNav.open(store, ref, playerRef, "settings");
            return;
        }
        // This runs for every action except back, before dispatch, and even for actions the switch
        // does not recognise.
        ProfileMessages.expire(store, ref, playerRef);

        // The name in the status is the typed name for save and the row's profile otherwise. The
        // test actions have none, so an empty string is shown.
        String name = ProfilesEventData.ACTION_SAVE.equals(data.action) ? data.name : data.profile;
        ProfileManager.Result result = switch (data.action) {
            case ProfilesEventData.ACTION_SAVE -> ProfileManager.saveAs(store, ref, playerRef, data.name);
            case ProfilesEventData.ACTION_SWITCH -> ProfileManager.switchTo(store, ref, playerRef, data.profile);
            case ProfilesEventData.ACTION_DELETE -> ProfileManager.delete(playerRef.getUuid(), data.profile);
            case ProfilesEventData.ACTION_START_TEST ->
                    ProfileManager.startTest(store, ref, playerRef, System.currentTimeMillis());
            case ProfilesEventData.ACTION_END_TEST -> ProfileManager.endTest(store, ref, playerRef);
            default -> null;
        };
        // An unrecognised action gives null, so the page returns without a rebuild and the status
        // stays as it was.
        if (result == null) return;
        // The success key is built from the action, e.g. "switch" gives "...profiles.done.switch".
        // Any other result is mapped by `ProfileMessages.errorMessage`.
        status = result == ProfileManager.Result.OK
                ? Text.of("server.customUI.cultivation.profiles.done." + data.action)
                        .param("profile", name == null ? "" : name.trim())
                : ProfileMessages.errorMessage(result);
        rebuild();
    }

    /**
     * Holds a click's payload. The codec fills each field from its key, and a key the click did
     * not send leaves its field null.
     */
    public static class ProfilesEventData {
        static final String KEY_ACTION = "Action";
        static final String KEY_PROFILE = "Profile";
        static final String KEY_NAME = "@Name";

        static final String ACTION_SAVE = "save";
        static final String ACTION_SWITCH = "switch";
        static final String ACTION_DELETE = "delete";
        static final String ACTION_START_TEST = "startTest";
        static final String ACTION_END_TEST = "endTest";
        static final String ACTION_BACK = "back";

        public static final BuilderCodec<ProfilesEventData> CODEC = BuilderCodec.builder(ProfilesEventData.class, ProfilesEventData::new)
                .addField(new KeyedCodec<>(KEY_ACTION, Codec.STRING), (e, s) -> e.action = s, e -> e.action)
                .addField(new KeyedCodec<>(KEY_PROFILE, Codec.STRING), (e, s) -> e.profile = s, e -> e.profile)
                .addField(new KeyedCodec<>(KEY_NAME, Codec.STRING), (e, s) -> e.name = s, e -> e.name)
                .build();

        private String action;
        private String profile;
        private String name;
    }
}
