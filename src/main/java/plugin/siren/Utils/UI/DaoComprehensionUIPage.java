package plugin.siren.Utils.UI;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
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
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Components.DaoComprehensionComponent;
import plugin.siren.ECS.Dao.CultivationPath;
import plugin.siren.ECS.Dao.HeavenlyDaoRank;
import plugin.siren.ECS.Dao.PersonalDao;
import plugin.siren.Utils.Config.DaoComprehensionConfig;
import plugin.siren.Utils.Config.DaoConfig;
import plugin.siren.Utils.Dao.DaoComprehensionManager;
import plugin.siren.Utils.Dao.PersonalDaoManager;
import plugin.siren.Utils.DaoManager;
import plugin.siren.Utils.Text;

/**
 * Dao Comprehension page: Yinyang, Path and Karma readouts, the Heavenly Dao card (rank, progress counter
 * and bar, tribulation cost and Qi bonus) and the personal Daos, one row each (name, counter, state badge,
 * description/how-to/payoff tooltip and the Set Aside / Take Up action). When both Daos are enabled but
 * nothing is comprehended yet, a single message card is shown with up to three how-to hints instead.
 * Personal rows come from the registered {@link PersonalDao}s, appended into {@code #PersonalDaoList};
 * Set Aside / Take Up go through {@link PersonalDaoManager}.
 */
public class DaoComprehensionUIPage extends InteractiveCustomUIPage<DaoComprehensionUIPage.DaoComprehensionEventData> {

    private static final String DOCUMENT_PATH = "Pages/Cultivation/DaoComprehensionPage.ui";
    private static final String PERSONAL_ROW_PATH = "Pages/Cultivation/PersonalDaoRow.ui";
    private static final String PERSONAL_LIST = "#PersonalDaoList";

    public static final String NAV_ID = "way";

    public DaoComprehensionUIPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismiss, DaoComprehensionEventData.CODEC);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));

        PlayerRef navPlayerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (navPlayerRef != null && navPlayerRef.isValid()) {
            CultivationNav.build(commandBuilder, eventBuilder, navPlayerRef, NAV_ID, palette);
        }

        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        DaoComponent dao = DaoManager.getOrCreate(store, ref);
        DaoComprehensionComponent comprehension = DaoComprehensionManager.getOrCreate(store, ref);
        DaoComprehensionConfig comprehensionConfig = Cultivation.getDaoComprehensionConfig().get();

        buildYinYangSection(commandBuilder, dao, cultivation);

        // Both sub-features enabled but nothing comprehended yet: show a single message card with
        // up to three hints instead of the Heavenly/Personal cards.
        boolean heavenlyEnabled = comprehensionConfig.isHeavenlyDaoEnabled();
        boolean personalEnabled = comprehensionConfig.isPersonalDaoEnabled();
        boolean notDiscovered = heavenlyEnabled && personalEnabled
                && comprehension.getHeavenly() <= 0f && comprehension.getComprehendedKeys().isEmpty();
        commandBuilder.set("#EmptyState.Visible", notDiscovered);
        if (notDiscovered) {
            buildEmptyState(commandBuilder, navPlayerRef);
        }

        // Heavenly card: a locked label while the Heavenly Dao is disabled, the detail body
        // (#HeavenlyBody) once it is enabled.
        commandBuilder.set("#HeavenlyCard.Visible", !notDiscovered);
        if (!notDiscovered) {
            commandBuilder.set("#HeavenlyLockedLabel.Visible", !heavenlyEnabled);
            commandBuilder.set("#HeavenlyBody.Visible", heavenlyEnabled);
            if (heavenlyEnabled) {
                buildHeavenlySection(commandBuilder, store, ref, comprehensionConfig);
            } else {
                commandBuilder.set("#HeavenlyLockedLabel.Text", Text.of("server.customUI.cultivation.heavenly.locked"));
            }
        }

        // Show the Personal Daos section only when personal Daos are enabled and the empty state is not shown.
        boolean showPersonalCard = personalEnabled && !notDiscovered;
        commandBuilder.set("#PersonalCard.Visible", showPersonalCard);
        if (showPersonalCard) {
            buildPersonalSection(commandBuilder, eventBuilder, store, ref, navPlayerRef, palette, comprehension, comprehensionConfig);
        }
    }

    private void buildYinYangSection(@Nonnull UICommandBuilder commandBuilder,
                                     @Nonnull DaoComponent dao,
                                     @Nullable CultivationComponent cultivation) {
        DaoConfig daoConfig = Cultivation.getDaoConfig().get();
        // The live yin/yang/balance readout needs an active Yin/Yang pair; otherwise show the locked text.
        if (cultivation != null && DaoManager.isYinYangActive(cultivation)) {
            int yinPercent = Math.round(dao.getYinPercent());
            int balancePercent = Math.round(DaoManager.getBalanceBonusFraction(dao, cultivation)
                    * daoConfig.getBalanceBonusPercent());
            commandBuilder.set("#YinYangLabel.TextSpans", Text.of("server.customUI.cultivation.dao.yinyang")
                    .param("yin", yinPercent).param("yang", 100 - yinPercent).param("balance", balancePercent));
        } else {
            commandBuilder.set("#YinYangLabel.Text", Text.of("server.customUI.cultivation.dao.yinyangLocked"));
        }
        // The Path readout needs the Path config flag and an active Yin/Yang pair; otherwise show the locked text.
        if (cultivation != null && daoConfig.isPathEnabled() && DaoManager.isYinYangActive(cultivation)) {
            CultivationPath path = DaoManager.getPath(dao, cultivation);
            commandBuilder.set("#PathLabel.TextSpans", Text.of("server.customUI.cultivation.dao.path")
                    .param("path", Text.of(path.getTranslationKey())));
        } else {
            commandBuilder.set("#PathLabel.Text", Text.of("server.customUI.cultivation.dao.pathLocked"));
        }
        // Karma renders only when Karma is enabled; with no karma it shows the "none" text.
        commandBuilder.set("#KarmaLabel.Visible", DaoManager.isKarmaEnabled());
        if (DaoManager.isKarmaEnabled()) {
            DaoManager.decayKarma(dao); // apply pending decay before displaying
            int karma = Math.round(dao.getKarma());
            if (karma > 0) {
                commandBuilder.set("#KarmaLabel.TextSpans", Text.of("server.customUI.cultivation.dao.karma")
                        .param("karma", karma)
                        .param("max", Math.round(daoConfig.getKarmaMax())));
            } else {
                commandBuilder.set("#KarmaLabel.Text", Text.of("server.customUI.cultivation.dao.karmaNone"));
            }
            commandBuilder.set("#KarmaLabel.TooltipText", Text.of("server.customUI.cultivation.dao.karmaTooltip"));
        }
    }

    /**
     * The not-yet-discovered state: a single message card plus up to three hints. Each hint is a visible
     * Dao's {@link PersonalDao#getHowToComprehend()} (never its name), taken in the order of
     * {@link DaoComprehensionManager#getPersonalDaos()}; unused hint slots are hidden.
     */
    private void buildEmptyState(@Nonnull UICommandBuilder commandBuilder, @Nullable PlayerRef playerRef) {
        commandBuilder.set("#EmptyStateLabel.Text", Text.of("server.customUI.cultivation.dao.emptyState"));
        String[] hintSelectors = {"#EmptyHint1", "#EmptyHint2", "#EmptyHint3"};
        int shown = 0;
        if (playerRef != null) {
            for (PersonalDao personalDao : DaoComprehensionManager.getPersonalDaos()) {
                if (shown >= hintSelectors.length) {
                    break;
                }
                if (!isVisibleTo(personalDao, playerRef)) {
                    continue;
                }
                commandBuilder.set(hintSelectors[shown] + ".Visible", true);
                UiText.setText(commandBuilder, hintSelectors[shown] + ".Text", howToOf(personalDao));
                shown++;
            }
        }
        for (int i = shown; i < hintSelectors.length; i++) {
            commandBuilder.set(hintSelectors[i] + ".Visible", false);
        }
    }

    private void buildHeavenlySection(@Nonnull UICommandBuilder commandBuilder,
                                      @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                      @Nonnull DaoComprehensionConfig comprehensionConfig) {
        HeavenlyDaoRank rank = DaoComprehensionManager.getHeavenlyDaoRank(store, ref);
        float value = DaoComprehensionManager.getHeavenlyDao(store, ref);
        float max = comprehensionConfig.getHeavenlyDaoMax();

        // Rank label with its tooltip, the current/max counter and the progress bar fill.
        commandBuilder.set("#HeavenlyRankLabel.TextSpans",
                Text.of("server.customUI.cultivation.heavenly.rank").param("rank", Text.of(rank.getTranslationKey())));
        commandBuilder.set("#HeavenlyRankLabel.TooltipText",
                Text.of("server.customUI.cultivation.heavenly.tooltip"));
        commandBuilder.set("#HeavenlyProgressLabel.TextSpans",
                Text.of("server.customUI.cultivation.heavenly.progress")
                        .param("current", Math.round(value)).param("max", Math.round(max)));
        float fraction = DaoComprehensionManager.getHeavenlyFraction(store, ref);
        commandBuilder.set("#HeavenlyProgressBar.Value", fraction);

        // Tribulation cost: damage percent and extra strikes, both scaled by the Heavenly fraction.
        float damagePercent = fraction * comprehensionConfig.getHeavenlyDaoTribulationDamagePercentAtMax();
        float extraStrikes = fraction * comprehensionConfig.getHeavenlyDaoTribulationExtraStrikesAtMax();
        commandBuilder.set("#HeavenlyTribulationCostLabel.TextSpans",
                Text.of("server.customUI.cultivation.heavenly.tribulationCost")
                        .param("damagePercent", Math.round(damagePercent))
                        .param("extraStrikes", formatOneDecimal(extraStrikes)));

        // Qi gain bonus percent, scaled by the Heavenly fraction.
        float qiPercent = fraction * comprehensionConfig.getHeavenlyDaoQiGainPercentAtMax();
        commandBuilder.set("#HeavenlyQiBonusLabel.TextSpans",
                Text.of("server.customUI.cultivation.heavenly.qiBonus")
                        .param("qiPercent", Math.round(qiPercent)));
    }

    @Nonnull
    private static String formatOneDecimal(float value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * Appends one row per registered {@link PersonalDao} into {@code #PersonalDaoList}, skipping Daos that
     * {@link PersonalDao#isVisibleTo} hides from the player. A hint line appears when the manifested cap
     * is reached.
     */
    private void buildPersonalSection(@Nonnull UICommandBuilder commandBuilder,
                                      @Nonnull UIEventBuilder eventBuilder,
                                      @Nonnull Store<EntityStore> store,
                                      @Nonnull Ref<EntityStore> ref,
                                      @Nullable PlayerRef playerRef,
                                      @Nullable CultivationPalette palette,
                                      @Nonnull DaoComprehensionComponent comprehension,
                                      @Nonnull DaoComprehensionConfig comprehensionConfig) {
        int maxManifested = comprehensionConfig.getPersonalDaoMaxManifested();
        int manifestedCount = comprehension.getManifestedCount();
        List<PersonalDao> daos = DaoComprehensionManager.getPersonalDaos();

        String rowDocument = CultivationAPI.document(palette, PERSONAL_ROW_PATH);

        int index = 0;
        for (PersonalDao personalDao : daos) {
            // Skip hidden concepts before they occupy a list slot.
            if (playerRef == null || !isVisibleTo(personalDao, playerRef)) {
                continue;
            }
            commandBuilder.append(PERSONAL_LIST, rowDocument);
            String rowSelector = PERSONAL_LIST + "[" + index + "]";
            buildPersonalDaoRow(commandBuilder, eventBuilder, store, ref,
                    personalDao, rowSelector, comprehension, maxManifested, manifestedCount);
            index++;
        }

        boolean atCap = manifestedCount >= maxManifested;
        commandBuilder.set("#PersonalCapHintLabel.Visible", atCap);
        if (atCap) {
            commandBuilder.set("#PersonalCapHintLabel.Text", Text.of("server.customUI.cultivation.personaldao.capHint"));
        }
    }

    /**
     * Renders one personal-Dao row into {@code rowSelector}. Visibility is decided by the caller; the
     * name, description, how-to and payoff callbacks are guarded so a faulty content mod cannot break the page.
     */
    private void buildPersonalDaoRow(@Nonnull UICommandBuilder commandBuilder,
                                     @Nonnull UIEventBuilder eventBuilder,
                                     @Nonnull Store<EntityStore> store,
                                     @Nonnull Ref<EntityStore> ref,
                                     @Nonnull PersonalDao personalDao,
                                     @Nonnull String rowSelector,
                                     @Nonnull DaoComprehensionComponent comprehension,
                                     int maxManifested,
                                     int manifestedCount) {
        float value = DaoComprehensionManager.getPersonalDaoComprehension(store, ref, personalDao.getKey());
        float threshold = personalDao.getManifestThreshold();
        float max = personalDao.getMaxComprehension();
        boolean manifested = comprehension.isManifested(personalDao.getKey());

        // Hidden-until-comprehended concept never touched: show neither the name nor a counter.
        boolean locked = personalDao.isHiddenUntilComprehended() && value <= 0f;
        if (locked) {
            commandBuilder.set(rowSelector + " #Name.Text", Text.of("server.customUI.cultivation.personaldao.hidden"));
            commandBuilder.set(rowSelector + " #Progress.Text", "");
            commandBuilder.set(rowSelector + " #StateBadge.Text",
                    Text.of("server.customUI.cultivation.personaldao.state.unknown"));
            return;
        }

        UiText.setText(commandBuilder, rowSelector + " #Name.Text", label(personalDao));
        // Manifested counts toward the max comprehension; otherwise toward the manifest threshold.
        String denominator = manifested ? String.valueOf(Math.round(max)) : String.valueOf(Math.round(threshold));
        commandBuilder.set(rowSelector + " #Progress.Text", Math.round(value) + " / " + denominator);

        String stateKey;
        if (value <= 0f) {
            stateKey = "server.customUI.cultivation.personaldao.state.unknown";
        } else if (manifested) {
            stateKey = "server.customUI.cultivation.personaldao.state.manifested";
        } else if (value >= threshold) {
            stateKey = "server.customUI.cultivation.personaldao.state.setAside";
        } else {
            stateKey = "server.customUI.cultivation.personaldao.state.comprehending";
        }
        commandBuilder.set(rowSelector + " #StateBadge.Text", Text.of(stateKey));

        // The row name carries the tooltip: description, how to comprehend it, and the current damage payoff.
        Message tooltip = Text.of("server.customUI.cultivation.personaldao.rowTooltip")
                .param("description", descriptionOf(personalDao))
                .param("howTo", howToOf(personalDao))
                .param("payoff", payoffOf(store, ref, personalDao, value, max));
        commandBuilder.set(rowSelector + " #Name.TooltipText", tooltip);

        boolean canSetAside = manifested;
        boolean canTakeUp = !manifested && value >= threshold && manifestedCount < maxManifested;
        commandBuilder.set(rowSelector + " #SetAsideButton.Visible", canSetAside);
        commandBuilder.set(rowSelector + " #TakeUpButton.Visible", canTakeUp);
        if (canSetAside) {
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, rowSelector + " #SetAsideButton",
                    new EventData().append(DaoComprehensionEventData.KEY_ACTION, DaoComprehensionEventData.ACTION_SET_ASIDE)
                            .append(DaoComprehensionEventData.KEY_DAO_KEY, personalDao.getKey()));
        }
        if (canTakeUp) {
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, rowSelector + " #TakeUpButton",
                    new EventData().append(DaoComprehensionEventData.KEY_ACTION, DaoComprehensionEventData.ACTION_TAKE_UP)
                            .append(DaoComprehensionEventData.KEY_DAO_KEY, personalDao.getKey()));
        }
    }

    /**
     * The damage payoff of a personal Dao at its current comprehension fraction, as a signed percent
     * string ({@code "+25%"} / {@code "-60%"}) for the row tooltip; empty when the multiplier is about 1.
     * Called with a {@code null} source. A callback throw is logged and yields the empty segment.
     */
    @Nonnull
    private Message payoffOf(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                             @Nonnull PersonalDao personalDao, float value, float max) {
        try {
            float fraction = max > 0f ? Math.max(0f, Math.min(1f, value / max)) : 0f;
            float multiplier = personalDao.getManifestation().outgoingDamageMultiplier(store, ref, null, fraction);
            if (Math.abs(multiplier - 1f) < 1.0e-4f) {
                return Message.raw("");
            }
            int percent = Math.round((multiplier - 1f) * 100f);
            return Message.raw((percent >= 0 ? "+" : "") + percent + "%");
        } catch (Throwable throwable) {
            Cultivation.LOGGER.atWarning().withCause(throwable).log(
                    "Personal Dao '%s' threw computing its damage payoff preview - omitting it from the row tooltip.",
                    personalDao.getKey());
            return Message.raw("");
        }
    }

    /** Guarded content callback: a faulty content mod cannot break the page. */
    @Nonnull
    private Message label(@Nonnull PersonalDao personalDao) {
        try {
            return personalDao.getName();
        } catch (Throwable throwable) {
            Cultivation.LOGGER.atWarning().withCause(throwable).log(
                    "Personal Dao '%s' threw resolving its name - showing its id instead.", personalDao.getKey());
            return Message.raw(personalDao.getKey());
        }
    }

    @Nonnull
    private Message descriptionOf(@Nonnull PersonalDao personalDao) {
        try {
            return personalDao.getDescription();
        } catch (Throwable throwable) {
            Cultivation.LOGGER.atWarning().withCause(throwable).log(
                    "Personal Dao '%s' threw resolving its description - omitting it from the row tooltip.", personalDao.getKey());
            return Message.raw("");
        }
    }

    @Nonnull
    private Message howToOf(@Nonnull PersonalDao personalDao) {
        try {
            return personalDao.getHowToComprehend();
        } catch (Throwable throwable) {
            Cultivation.LOGGER.atWarning().withCause(throwable).log(
                    "Personal Dao '%s' threw resolving its how-to-comprehend text - omitting it.", personalDao.getKey());
            return Message.raw("");
        }
    }

    /** Guarded visibility gate; a throwing callback hides the Dao. */
    private boolean isVisibleTo(@Nonnull PersonalDao personalDao, @Nonnull PlayerRef playerRef) {
        try {
            return personalDao.isVisibleTo(playerRef);
        } catch (Throwable throwable) {
            Cultivation.LOGGER.atWarning().withCause(throwable).log(
                    "Personal Dao '%s' threw deciding whether to show itself - hiding it.", personalDao.getKey());
            return false;
        }
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull DaoComprehensionEventData data) {
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }

        // Shared sidebar navigation first.
        if (data.nav != null) {
            CultivationNav.open(store, ref, playerRef, data.nav);
            return;
        }

        // Take Up / Set Aside, then reopen this page to show the updated state.
        if (data.action != null && data.daoKey != null) {
            PersonalDao personalDao = DaoComprehensionManager.getPersonalDao(data.daoKey);
            if (personalDao != null) {
                switch (data.action) {
                    case DaoComprehensionEventData.ACTION_SET_ASIDE -> handleSetAside(store, ref, playerRef, personalDao);
                    case DaoComprehensionEventData.ACTION_TAKE_UP -> handleTakeUp(store, ref, playerRef, personalDao);
                    default -> { }
                }
            }
            CultivationNav.open(store, ref, playerRef, NAV_ID);
        }
    }

    private void handleSetAside(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                @Nonnull PlayerRef playerRef, @Nonnull PersonalDao personalDao) {
        PersonalDaoManager.setAsidePersonalDao(store, ref, personalDao.getKey(), playerRef);
    }

    private void handleTakeUp(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                              @Nonnull PlayerRef playerRef, @Nonnull PersonalDao personalDao) {
        PersonalDaoManager.takeUpPersonalDao(store, ref, personalDao.getKey(), playerRef);
    }

    public static class DaoComprehensionEventData {
        static final String KEY_ACTION = "Action";
        static final String KEY_DAO_KEY = "DaoKey";
        static final String ACTION_SET_ASIDE = "setaside";
        static final String ACTION_TAKE_UP = "takeup";

        public static final BuilderCodec<DaoComprehensionEventData> CODEC = BuilderCodec.builder(
                        DaoComprehensionEventData.class, DaoComprehensionEventData::new)
                .addField(new KeyedCodec<>(KEY_ACTION, Codec.STRING),
                        (entry, s) -> entry.action = s, entry -> entry.action)
                .addField(new KeyedCodec<>(KEY_DAO_KEY, Codec.STRING),
                        (entry, s) -> entry.daoKey = s, entry -> entry.daoKey)
                .addField(new KeyedCodec<>("Nav", Codec.STRING),
                        (entry, s) -> entry.nav = s, entry -> entry.nav)
                .build();

        private String action;
        private String daoKey;
        private String nav;
    }
}
