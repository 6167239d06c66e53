package plugin.siren.Utils.UI;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationMenuPage;
import plugin.siren.API.CultivationPalette;
import plugin.siren.Utils.Text;

/**
 * The navigation rail shared by the cultivation pages: one button per menu page registered through
 * {@link CultivationAPI#registerMenuPage} (the built-in pages first, see {@link #registerBuiltins}),
 * the page on show marked, and a header naming it. A button sends {@code Nav = <page key>}; the
 * page hands it to {@link #open}. The admin page is only offered to holders of
 * {@value #ADMIN_PERMISSION}.
 */
public final class CultivationNav {

    public static final String OVERVIEW = "overview";
    public static final String ADMIN = "admin";
    private static final String ADMIN_PERMISSION = "cultivation.admin";

    private static final String NAV_PATH = "Pages/Cultivation/CultivationNav.ui";
    private static final String NAV_BUTTON_PATH = "Pages/Cultivation/CultivationNavButton.ui";
    private static final String RAIL = "#NavRail";
    /** The event key every page's event data decodes the destination from. */
    private static final String KEY_NAV = "Nav";

    private CultivationNav() {}

    /**
     * Registers the built-in pages as menu pages, in rail order: {@code overview} (the stats page),
     * {@code skilltree}, {@code way}, {@code sense}, {@code settings}, {@code keybinds}, {@code info}
     * and {@code admin}. Menu binds open them by these keys too.
     */
    public static void registerBuiltins() {
        CultivationAPI.registerMenuPage(new CultivationMenuPage(OVERVIEW, CultivationStatsUIPage::new));
        CultivationAPI.registerMenuPage(new CultivationMenuPage("skilltree", SkillTreeUIPage::new));
        CultivationAPI.registerMenuPage(new CultivationMenuPage(DaoComprehensionUIPage.NAV_ID, DaoComprehensionUIPage::new));
        CultivationAPI.registerMenuPage(new CultivationMenuPage("sense", SpiritSenseUIPage::new));
        CultivationAPI.registerMenuPage(new CultivationMenuPage("settings", CultivationSettingsUIPage::new));
        CultivationAPI.registerMenuPage(new CultivationMenuPage("keybinds", TechniqueKeybindsUIPage::new));
        CultivationAPI.registerMenuPage(new CultivationMenuPage("info", CultivationInfoUIPage::new));
        CultivationAPI.registerMenuPage(new CultivationMenuPage(ADMIN, CultivationAdminUIPage::new));
    }

    /**
     * Appends the rail and its header to the page being built: a button per page the player may
     * open, the {@code activeId} one disabled, the others bound to navigate.
     */
    public static void build(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
                             @Nonnull PlayerRef playerRef, @Nonnull String activeId,
                             @Nullable CultivationPalette palette) {
        commandBuilder.append(CultivationAPI.document(palette, NAV_PATH));
        commandBuilder.set("#NavTitle.Text", Text.of(labelKey(activeId)));

        String buttonDocument = CultivationAPI.document(palette, NAV_BUTTON_PATH);
        int index = 0;
        for (CultivationMenuPage page : visiblePages(playerRef)) {
            String selector = RAIL + "[" + index + "] #NavButton";
            commandBuilder.append(RAIL, buttonDocument);
            commandBuilder.set(selector + ".Text", Text.of(labelKey(page.getKey())));
            boolean active = page.getKey().equals(activeId);
            commandBuilder.set(selector + ".Disabled", active);
            if (!active) {
                eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, selector,
                        EventData.of(KEY_NAV, page.getKey()));
            }
            index++;
        }
    }

    /**
     * Opens the menu page {@code id} for the player once the current pass of their world is over
     * (so a page may send its viewer elsewhere while it is being built). Unknown ids, and the
     * admin page for players without its permission, are ignored.
     */
    public static void open(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                            @Nonnull PlayerRef playerRef, @Nullable String id) {
        if (id == null || id.isBlank()) return;
        CultivationMenuPage page = CultivationAPI.getMenuPage(id.trim());
        if (page == null || !mayOpen(playerRef, page)) return;
        World world = store.getExternalData().getWorld();
        Runnable show = () -> {
            if (ref.isValid() && playerRef.isValid()) CultivationAPI.openMenuPage(store, ref, page.createPage(playerRef));
        };
        if (world == null) show.run();
        else world.execute(show);
    }

    @Nonnull
    private static List<CultivationMenuPage> visiblePages(@Nonnull PlayerRef playerRef) {
        return CultivationAPI.getMenuPages().stream().filter(page -> mayOpen(playerRef, page)).toList();
    }

    private static boolean mayOpen(@Nonnull PlayerRef playerRef, @Nonnull CultivationMenuPage page) {
        return !ADMIN.equals(page.getKey()) || playerRef.hasPermission(ADMIN_PERMISSION);
    }

    @Nonnull
    private static String labelKey(@Nonnull String pageKey) {
        return "server.customUI.cultivation.nav." + pageKey;
    }
}
