package plugin.siren.Utils.UI;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.plugin.PluginBase;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.BuildCheck;
import plugin.siren.API.BuildStatus;
import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.API.UpdateCheck;
import plugin.siren.Cultivation;
import plugin.siren.Utils.Text;

/**
 * <b>Cultivation Info Page</b> — shows the status of the mods that make up the <i>Cultivation</i>
 * family and lets players get the community Discord and website links.
 *
 * <h2>What players see</h2>
 * <ul>
 *   <li><b>Community links</b> — buttons that send a clickable Discord / website link to chat.</li>
 *   <li><b>One card per family mod</b>, built from {@code InfoModCard.ui}. Every card shows the mod's
 *       name and description, then either:
 *       <ul>
 *         <li>when not installed: a "not installed" line and either a Get / Subscribe button that sends
 *             the install link to chat, or a "coming soon" note for a mod without an install link; or</li>
 *         <li>when installed: the installed version, the build status (official / unofficial /
 *             unverified) and the update status (up to date, not checked, or outdated). Admins see an
 *             Update button on an outdated mod when the update check reported a download URL.</li>
 *       </ul></li>
 * </ul>
 *
 * <h2>Data sources</h2>
 * "Installed" is decided from the plugin manager: a mod is installed iff its {@link PluginIdentifier}
 * resolves to a loaded plugin. Update and build status come from the shared
 * {@link CultivationAPI#getUpdateChecks()} and {@link CultivationAPI#getBuildChecks()} registries. The
 * installed version is the update check's current version when one exists, otherwise the loaded
 * plugin's manifest version.
 */
public class CultivationInfoUIPage extends InteractiveCustomUIPage<CultivationInfoUIPage.InfoEventData> {

    /** Main layout document (community links + the mod-card list). */
    private static final String DOCUMENT_PATH = "Pages/Cultivation/CultivationInfoPage.ui";
    /** One mod card, appended into {@code #ModList} per mod. */
    private static final String CARD_DOCUMENT_PATH = "Pages/Cultivation/InfoModCard.ui";

    // Community links sent to chat by the Discord / website buttons.
    private static final String DISCORD_URL = "https://invite.example/community";
    private static final String WEBSITE_URL = "https://modsite.example/";

    // Default colours for the dynamic labels, used when the palette does not supply one.
    private static final String JADE = "#5FBFA0";
    private static final String CRIMSON = "#D65C5C";
    private static final String GOLD = "#F6D77B";
    private static final String PARCHMENT = "#E4D6B0"; // body text
    private static final String PARCHMENT_DIM = "#B9A97E"; // muted text

    /**
     * The text colours this page's dynamic labels render in, resolved from the viewer's palette with
     * the constants above as fallbacks.
     */
    private record Ink(String heading, String body, String muted, String positive, String negative) {
        static Ink of(@Nullable CultivationPalette palette) {
            return new Ink(CultivationPalette.hex(palette, CultivationPalette.Semantic.HEADING, GOLD),
                    CultivationPalette.hex(palette, CultivationPalette.Semantic.BODY, PARCHMENT),
                    CultivationPalette.hex(palette, CultivationPalette.Semantic.MUTED, PARCHMENT_DIM),
                    CultivationPalette.hex(palette, CultivationPalette.Semantic.POSITIVE, JADE),
                    CultivationPalette.hex(palette, CultivationPalette.Semantic.NEGATIVE, CRIMSON));
        }
    }

    /**
     * A Cultivation-family mod shown on the page: its plugin id, mod id, display name, description key,
     * install link ({@code null} when none is available yet) and whether it needs a subscription.
     */
    private record FamilyMod(@Nonnull String pluginId, @Nonnull String modId,
                             @Nonnull String displayName, @Nonnull String descriptionKey,
                             @Nullable String installUrl, boolean subscription) {}

    /** The Cultivation-family mods the page lists, in display order. */
    private static final List<FamilyMod> FAMILY = List.of(
            new FamilyMod("Siren:Cultivation", "Cultivation", "Cultivation",
                    "server.customUI.cultivation.info.descCultivation",
                    "https://modsite.example/", false),
            new FamilyMod("Siren:CultivationJadeSlip", "CultivationJadeSlip", "Cultivation: Jade Slip",
                    "server.customUI.cultivation.info.descJadeSlip",
                    "https://modsite.example/store/", true),
            new FamilyMod("Siren:CultivationSacredBodies", "CultivationSacredBodies", "Cultivation: Sacred Bodies",
                    "server.customUI.cultivation.info.descSacredBodies", "https://modsite.example/", false),
            // No install link yet: the card shows a "coming soon" note.
            new FamilyMod("Siren:SoulRings", "SoulRings", "Cultivation: Soul Rings",
                    "server.customUI.cultivation.info.descSoulRings", null, false),
            new FamilyMod("Siren:CultivationHeavenlyFlames", "CultivationHeavenlyFlames", "Cultivation: Heavenly Flames",
                    "server.customUI.cultivation.info.descHeavenlyFlames", "https://modsite.example/store/", true)
    );

    public CultivationInfoUIPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismiss, InfoEventData.CODEC);
    }

    /** Builds the page: the static layout, then one card per family mod. */
    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));
        // Tab bar, with this page marked active; skipped when the player is gone.
        PlayerRef viewer = store.getComponent(ref, PlayerRef.getComponentType());
        if (viewer != null && viewer.isValid()) {
            CultivationNav.build(commandBuilder, eventBuilder, viewer, "info", palette);
        }
        // Only admins get the Update button on outdated mods; no component / invalid ref reads as
        // not admin.
        boolean admin = viewer != null && viewer.isValid()
                && viewer.hasPermission("cultivation.admin");
        Ink ink = Ink.of(palette);

        // Intro copy depends on whether update checks are enabled.
        commandBuilder.set("#IntroLabel.TextSpans", Text.of(
                Cultivation.getUpdateConfig().get().isUpdateCheckEnabled()
                        ? "server.customUI.cultivation.info.intro"
                        : "server.customUI.cultivation.info.introChecksOff").color(ink.muted()));

        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#DiscordButton",
                EventData.of("Action", "discord"));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#WebsiteButton",
                EventData.of("Action", "website"));

        // Append one card template per mod into #ModList, then fill it through its indexed selector.
        String cardDocument = CultivationAPI.document(palette, CARD_DOCUMENT_PATH);
        int index = 0;
        for (FamilyMod mod : FAMILY) {
            commandBuilder.append("#ModList", cardDocument);
            buildCard(commandBuilder, eventBuilder, "#ModList[" + index + "] #Card", mod, admin, ink);
            index++;
        }
    }

    /**
     * Fills one mod card: name + description, then the not-installed or installed state.
     *
     * @param base  the indexed card root, e.g. {@code "#ModList[3] #Card"}
     * @param admin whether the viewer holds {@code cultivation.admin}
     * @param ink   the page's resolved text colours
     */
    private static void buildCard(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
                                  @Nonnull String base, @Nonnull FamilyMod mod, boolean admin, @Nonnull Ink ink) {
        commandBuilder.set(base + " #NameLabel.Text", mod.displayName());
        commandBuilder.set(base + " #DescriptionLabel.TextSpans",
                Text.of(mod.descriptionKey()).color(ink.muted()));

        if (!isInstalled(mod)) {
            buildAbsentCard(commandBuilder, eventBuilder, base, mod, ink);
            return;
        }
        buildInstalledCard(commandBuilder, eventBuilder, base, mod, admin, ink);
    }

    /**
     * The not-installed state: no build line, and a Get / Subscribe button for a mod with an install
     * link, or a "coming soon" note for one without.
     */
    private static void buildAbsentCard(@Nonnull UICommandBuilder commandBuilder,
                                        @Nonnull UIEventBuilder eventBuilder,
                                        @Nonnull String base, @Nonnull FamilyMod mod,
                                        @Nonnull Ink ink) {
        commandBuilder.set(base + " #VersionLabel.TextSpans",
                Text.of("server.customUI.cultivation.info.notInstalled").color(ink.muted()));
        commandBuilder.set(base + " #BuildLabel.Visible", false);
        if (mod.installUrl() == null) {
            commandBuilder.set(base + " #StatusLabel.TextSpans",
                    Text.of("server.customUI.cultivation.info.comingSoon").color(ink.heading()));
            return;
        }
        commandBuilder.set(base + " #StatusLabel.TextSpans", mod.subscription()
                ? Text.of("server.customUI.cultivation.info.availableSubscription").color(ink.heading())
                : Text.of("server.customUI.cultivation.info.available").color(ink.body()));
        showAction(commandBuilder, eventBuilder, base, mod,
                mod.subscription()
                        ? "server.customUI.cultivation.info.subscribeButton"
                        : "server.customUI.cultivation.info.getButton");
    }

    /**
     * The installed state: version line, build line, and the update status — hidden when no update
     * check exists for the mod, otherwise up to date, not checked, or outdated. Admins get an Update
     * button on an outdated mod when the check reported a download URL.
     */
    private static void buildInstalledCard(@Nonnull UICommandBuilder commandBuilder,
                                           @Nonnull UIEventBuilder eventBuilder,
                                           @Nonnull String base, @Nonnull FamilyMod mod,
                                           boolean admin, @Nonnull Ink ink) {
        UpdateCheck update = findUpdateCheck(mod.modId());
        BuildCheck build = findBuildCheck(mod.modId());

        // Version line: the update check's current version, otherwise the loaded plugin's manifest
        // version; "?" when neither is known.
        String version = update != null ? update.getCurrentVersion() : installedVersion(mod);
        commandBuilder.set(base + " #VersionLabel.TextSpans", Text.of("server.customUI.cultivation.info.version")
                .param("version", version == null ? "?" : version).color(ink.body()));

        // Build line: official / unofficial / unverified.
        commandBuilder.set(base + " #BuildLabel.TextSpans", buildLine(build, ink));

        if (update == null) {
            commandBuilder.set(base + " #StatusLabel.Visible", false);
            return;
        }
        if (!update.isUpdateAvailable()) {
            // A null latest version means the check has not reported yet.
            boolean checked = update.getLatestVersion() != null;
            commandBuilder.set(base + " #StatusLabel.TextSpans",
                    checked ? Text.of("server.customUI.cultivation.info.upToDate").color(ink.positive())
                            : Text.of("server.customUI.cultivation.info.notChecked").color(ink.muted()));
            return;
        }

        commandBuilder.set(base + " #StatusLabel.TextSpans",
                Text.of("server.customUI.cultivation.info.outdated")
                        .param("latest", String.valueOf(update.getLatestVersion()))
                        .color(ink.heading()));

        if (admin && update.getDownloadUrl() != null) {
            showAction(commandBuilder, eventBuilder, base, mod, "server.customUI.cultivation.info.updateButton");
        }
    }

    /** The build line: official (positive), unofficial (negative) or unverified (muted). */
    @Nonnull
    private static Message buildLine(@Nullable BuildCheck build, @Nonnull Ink ink) {
        BuildStatus status = build == null ? BuildStatus.UNKNOWN : build.getStatus();
        return switch (status) {
            case OFFICIAL -> Text.of("server.customUI.cultivation.info.buildOfficial").color(ink.positive());
            case UNOFFICIAL -> Text.of("server.customUI.cultivation.info.buildUnofficial").color(ink.negative());
            case UNKNOWN -> Text.of("server.customUI.cultivation.info.buildUnverified").color(ink.muted());
        };
    }

    /**
     * Reveals the card's action button (spacer + button) with the given label and binds its click to a
     * "link" event carrying the mod id. Used for both the Get / Subscribe and Update buttons.
     */
    private static void showAction(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
                                   @Nonnull String base, @Nonnull FamilyMod mod, @Nonnull String labelKey) {
        commandBuilder.set(base + " #ActionSpacer.Visible", true);
        commandBuilder.set(base + " #ActionButton.Visible", true);
        commandBuilder.set(base + " #ActionButton.Text", Text.of(labelKey));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, base + " #ActionButton",
                new EventData().append("Action", "link").append("Mod", mod.modId()));
    }

    /**
     * Whether the mod's {@link PluginIdentifier} resolves to a loaded plugin. A malformed id or lookup
     * failure counts as not installed.
     */
    private static boolean isInstalled(@Nonnull FamilyMod mod) {
        try {
            return HytaleServer.get().getPluginManager().getPlugin(PluginIdentifier.fromString(mod.pluginId())) != null;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The loaded plugin's manifest version, or null when the plugin is not loaded or the lookup fails.
     */
    @Nullable
    private static String installedVersion(@Nonnull FamilyMod mod) {
        try {
            PluginBase plugin = HytaleServer.get().getPluginManager().getPlugin(PluginIdentifier.fromString(mod.pluginId()));
            return plugin == null ? null : plugin.getManifest().getVersion().toString();
        } catch (Exception ignored) {
            return null;
        }
    }

    /** The shared update check for {@code modId}, or null when none is registered. */
    @Nullable
    private static UpdateCheck findUpdateCheck(@Nonnull String modId) {
        for (UpdateCheck check : CultivationAPI.getUpdateChecks()) {
            if (check.getModId().equals(modId)) {
                return check;
            }
        }
        return null;
    }

    /** The shared build check for {@code modId}, or null when none is registered. */
    @Nullable
    private static BuildCheck findBuildCheck(@Nonnull String modId) {
        for (BuildCheck check : CultivationAPI.getBuildChecks()) {
            if (check.getModId().equals(modId)) {
                return check;
            }
        }
        return null;
    }

    /**
     * Dispatches a click: tab-bar navigation, the Discord / website links, or a per-mod link button.
     * The mod id from the event is resolved against the known family; unknown ids are ignored.
     */
    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull InfoEventData data) {
        if (data.nav != null) {
            PlayerRef navPlayerRef = store.getComponent(ref, PlayerRef.getComponentType());
            if (navPlayerRef != null) {
                CultivationNav.open(store, ref, navPlayerRef, data.nav);
            }
            return;
        }
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }

        if (InfoEventData.ACTION_DISCORD.equals(data.action)) {
            sendServerLink(playerRef, DISCORD_URL, "server.cultivation.info.playerMsg.discordLink");
            return;
        }
        if (InfoEventData.ACTION_WEBSITE.equals(data.action)) {
            sendServerLink(playerRef, WEBSITE_URL, "server.cultivation.info.playerMsg.websiteLink");
            return;
        }
        if (InfoEventData.ACTION_LINK.equals(data.action) && data.mod != null) {
            FamilyMod matched = null;
            for (FamilyMod mod : FAMILY) {
                if (mod.modId().equals(data.mod)) {
                    matched = mod;
                    break;
                }
            }
            if (matched == null) {
                return;
            }
            sendLink(playerRef, matched);
        }
    }

    /**
     * Answers a per-mod button: for an outdated mod, admins get the download link; for a mod that is
     * not installed and has an install link, the install / subscription link.
     */
    private static void sendLink(@Nonnull PlayerRef playerRef, @Nonnull FamilyMod mod) {
        UpdateCheck update = findUpdateCheck(mod.modId());
        boolean outdated = update != null && update.isUpdateAvailable();

        if (outdated) {
            // Mirrors the card, which only shows the Update button to admins.
            if (!playerRef.hasPermission("cultivation.admin")) {
                return;
            }
            String downloadUrl = update.getDownloadUrl();
            if (downloadUrl == null) {
                return;
            }
            playerRef.sendMessage(Message.join(
                    Text.of("server.cultivation.info.playerMsg.updateLink")
                            .param("mod", mod.displayName())
                            .param("current", update.getCurrentVersion())
                            .param("latest", String.valueOf(update.getLatestVersion()))
                            .color(GOLD),
                    Text.of("server.cultivation.update.playerMsg.downloadSuffix")
                            .color(GOLD).link(downloadUrl)));
        } else if (mod.installUrl() != null && !isInstalled(mod)) {
            playerRef.sendMessage(Message.join(
                    Text.of(mod.subscription() ? "server.cultivation.info.playerMsg.subscriptionLink"
                                    : "server.cultivation.info.playerMsg.installLink")
                            .param("mod", mod.displayName()).color(GOLD),
                    Text.of("server.cultivation.update.playerMsg.downloadSuffix")
                            .color(GOLD).link(mod.installUrl())));
        }
    }

    /** Sends a labelled, clickable link to the player's chat. */
    private static void sendServerLink(@Nonnull PlayerRef playerRef, @Nonnull String url,
                                       @Nonnull String messageKey) {
        playerRef.sendMessage(Message.join(
                Text.of(messageKey).color(GOLD),
                Text.of("server.cultivation.info.playerMsg.linkSuffix")
                        .color(GOLD).link(url)));
    }

    /** Click payload for the page's buttons: an action, the target mod for a link action, or a tab. */
    public static class InfoEventData {

        static final String KEY_ACTION = "Action";
        static final String KEY_MOD = "Mod";
        static final String ACTION_LINK = "link";
        static final String ACTION_DISCORD = "discord";
        static final String ACTION_WEBSITE = "website";

        public static final BuilderCodec<InfoEventData> CODEC =
                BuilderCodec.builder(InfoEventData.class, InfoEventData::new)
                        .addField(new KeyedCodec<>(KEY_ACTION, Codec.STRING),
                                (d, v) -> d.action = v, d -> d.action)
                        .addField(new KeyedCodec<>(KEY_MOD, Codec.STRING),
                                (d, v) -> d.mod = v, d -> d.mod)
                        // Tab-bar clicks.
                        .addField(new KeyedCodec<>("Nav", Codec.STRING),
                                (d, v) -> d.nav = v, d -> d.nav)
                        .build();

        private String action;
        private String mod;
        private String nav;
    }
}
