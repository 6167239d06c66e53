/*
 * Renders the ascension panel and turns its button presses into ascension attempts. build appends
 * the page document, binds three buttons to action strings and then calls refresh. refresh
 * resolves one State from the player's components and the breakthrough config; the state block,
 * progress card, standing card and button seals are all drawn from that State. handleDataEvent
 * decodes the pressed action and calls AscensionManager.begin for begin or prestige. It stores the
 * outcome in pendingStatus, then pushes a fresh refresh as an update. pendingStatus is the only
 * instance state, and it carries the last begin outcome from the event handler into each later
 * refresh.
 */
package plugin.siren.Utils.UI;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.AscensionComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.Utils.Ascension.AscensionManager;
import plugin.siren.Utils.Config.BreakthroughConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.ReclusiveManager;
import plugin.siren.Utils.SpiritSenseRange;
import plugin.siren.Utils.Text;

/**
 * The Ascension page.
 *
 * <p>Shows a state block, the in-progress card while attempting, a standing
 * card with the ascension count and the projected gift bonuses, and two
 * "Begin..." buttons (plain ascension and prestige).
 *
 * <p>The page is <b>disabled</b> while
 * {@link CultivationAPI#getProgressionProvider()} is non-null.
 */
public class AscensionUIPage extends InteractiveCustomUIPage<AscensionUIPage.AscensionEventData> {

  /**
   * UI document appended once in build, wrapped through CultivationAPI.document with the player's
   * palette.
   */
  private static final String DOCUMENT_PATH = "Pages/Cultivation/AscensionPage.ui";
  /**
   * Passed as the last argument to CultivationPalette.hex for the error-colored lines (vein notice
   * and begin failures).
   */
  private static final String NEGATIVE_COLOR = "#D65C5C";

  /** Status-line message, rendered when the page next refreshes. */
  @Nullable private Message pendingStatus;

  /**
   * CanDismiss lets the player close the page; the codec turns each button payload into an
   * AscensionEventData for handleDataEvent.
   */
  public AscensionUIPage(@Nonnull PlayerRef playerRef) {
    super(playerRef, CustomPageLifetime.CanDismiss, AscensionEventData.CODEC);
  }

  /**
   * Full first render: the palette is looked up once and used for both the document and refresh.
   * Each binding sends its button's Action value, and refresh then fills the dynamic fields in the
   * same builder.
   */
  @Override
  public void build(
      @Nonnull Ref<EntityStore> ref,
      @Nonnull UICommandBuilder commandBuilder,
      @Nonnull UIEventBuilder eventBuilder,
      @Nonnull Store<EntityStore> store) {
    CultivationPalette palette = CultivationAPI.getPalette(store, ref);
    commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));
    eventBuilder.addEventBinding(
        CustomUIEventBindingType.Activating, "#BeginButton",
        EventData.of(AscensionEventData.KEY_ACTION, AscensionEventData.ACTION_BEGIN));
    eventBuilder.addEventBinding(
        CustomUIEventBindingType.Activating, "#PrestigeButton",
        EventData.of(AscensionEventData.KEY_ACTION, AscensionEventData.ACTION_PRESTIGE));
    eventBuilder.addEventBinding(
        CustomUIEventBindingType.Activating, "#RefreshButton",
        EventData.of(AscensionEventData.KEY_ACTION, AscensionEventData.ACTION_REFRESH));
    refresh(commandBuilder, store, ref, palette);
  }

  /**
   * The page's six render states, in priority order:
   * provider &#8594; disabled &#8594; not ready &#8594; attempting &#8594;
   * cooldown &#8594; ready. The buttons, the progress card, and the
   * state hint all read off this single resolver.
   */
  private enum State { PROVIDER_ACTIVE, DISABLED, NOT_READY, ATTEMPTING, COOLDOWN, READY }

  /**
   * Checks run in a fixed order and the first match wins. A provider outranks a disabled config,
   * and an attempting component outranks a future cooldown, so a max-level player with attempting
   * set and cooldownUntil ahead of now resolves to ATTEMPTING. A missing component gives NOT_READY
   * only after the max-level check passes.
   */
  @Nonnull
  private static State resolveState(
      @Nonnull Store<EntityStore> store,
      @Nonnull Ref<EntityStore> ref,
      @Nonnull CultivationComponent cultivation,
      @Nullable AscensionComponent ascension,
      @Nonnull BreakthroughConfig config,
      long now) {
    if (CultivationAPI.getProgressionProvider() != null) return State.PROVIDER_ACTIVE;
    if (!config.isAscensionEnabled()) return State.DISABLED;
    if (!CultivationManager.isMaxLevel(store, ref, cultivation)) return State.NOT_READY;
    if (ascension == null) return State.NOT_READY;
    if (ascension.isAttempting()) return State.ATTEMPTING;
    if (ascension.getCooldownUntilMillis() > now) return State.COOLDOWN;
    return State.READY;
  }

  /**
   * Writes into the caller's builder. If the player ref is missing or invalid, or there is no
   * cultivation component, it returns before setting anything, so sendRefresh then sends an empty
   * update.
   */
  private void refresh(
      @Nonnull UICommandBuilder commandBuilder,
      @Nonnull Store<EntityStore> store,
      @Nonnull Ref<EntityStore> ref,
      @Nullable CultivationPalette palette) {
    PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
    CultivationComponent cultivation = store.getComponent(ref,
        CultivationComponent.getComponentType());
    if (playerRef == null || !playerRef.isValid() || cultivation == null) return;

    // pendingStatus is not cleared here, so the last begin outcome stays on the line through
    // refresh-only presses until applyBegin replaces it; null renders as empty text.
    commandBuilder.set("#StatusLabel.TextSpans",
        pendingStatus == null ? Message.raw("") : pendingStatus);

    AscensionComponent ascension = store.getComponent(ref,
        AscensionComponent.getComponentType());
    BreakthroughConfig config = Cultivation.getBreakthroughConfig().get();
    // One timestamp is shared by the resolver, the state hint and the cooldown label, so all the
    // remaining-time texts agree.
    long now = System.currentTimeMillis();
    State state = resolveState(store, ref, cultivation, ascension, config, now);

    buildStateBlock(commandBuilder, state, ascension, now);
    buildProgressCard(commandBuilder, store, ref, state, ascension, config, palette);
    buildStandingCard(commandBuilder, state, ascension, config, now);

    // Config qi is a float rounded for display, e.g. 12.5 becomes 13.
    int requiredQi = Math.round(config.getAscensionMinChunkQi());
    commandBuilder.set("#RequirementsLabel.TextSpans",
        Text.of("server.customUI.cultivation.ascension.requirements")
            .param("qi", requiredQi));

    // Only ATTEMPTING and READY leave this false.
    boolean actionsDisabled = state == State.PROVIDER_ACTIVE
        || state == State.DISABLED
        || state == State.NOT_READY
        || state == State.COOLDOWN;
    // True-ascended players cannot begin another plain ascension; the Begin
    // button is sealed for them.
    boolean idle = !actionsDisabled
        && ascension != null
        && ascension.isTrueAscension();
    // Prestige additionally routes through the shared gate: if the admin
    // disabled both ascension-prestige and Reclusive Path, the button is sealed
    // and carries a reason line.
    boolean prestigeDisabled = !config.isAscensionPrestigeEnabled()
        && !ReclusiveManager.isEnabled();
    // Begin is also sealed for true-ascended players, and prestige by its own gate. The sealed
    // reason label follows prestigeDisabled alone, so it shows in every state.
    commandBuilder.set("#BeginButton.Disabled", actionsDisabled || idle);
    commandBuilder.set("#PrestigeButton.Disabled", actionsDisabled || prestigeDisabled);
    commandBuilder.set("#PrestigeSealedLabel.Visible", prestigeDisabled);
  }

  /**
   * Picks one label and hint per state, with default covering READY. The cooldown hint truncates
   * milliseconds to whole seconds, e.g. 125,900 ms becomes 125 s and renders as "2m 5s".
   */
  private static void buildStateBlock(
      @Nonnull UICommandBuilder commandBuilder,
      @Nonnull State state,
      @Nullable AscensionComponent ascension,
      long now) {
    Message label;
    Message hint;
    switch (state) {
      case PROVIDER_ACTIVE -> {
        label = Text.of("server.customUI.cultivation.ascension.state.providerActive");
        hint = Text.of("server.customUI.cultivation.ascension.hint.providerActive");
      }
      case DISABLED -> {
        label = Text.of("server.customUI.cultivation.ascension.state.disabled");
        hint = Text.of("server.customUI.cultivation.ascension.hint.disabled");
      }
      case NOT_READY -> {
        label = Text.of("server.customUI.cultivation.ascension.state.notReady");
        hint = Text.of("server.customUI.cultivation.ascension.hint.notReady");
      }
      case ATTEMPTING -> {
        label = Text.of("server.customUI.cultivation.ascension.state.attempting");
        hint = Text.of("server.customUI.cultivation.ascension.hint.attempting");
      }
      case COOLDOWN -> {
        label = Text.of("server.customUI.cultivation.ascension.state.cooldown");
        // COOLDOWN is only resolved with a component present; the 0 branch keeps the call
        // null-safe and would render "0s".
        long remainingMs = ascension == null ? 0L : ascension.getCooldownUntilMillis() - now;
        hint = Text.of("server.customUI.cultivation.ascension.hint.cooldown")
            .param("time", formatDuration(remainingMs / 1000L));
      }
      default -> {
        label = Text.of("server.customUI.cultivation.ascension.state.ready");
        hint = Text.of("server.customUI.cultivation.ascension.hint.ready");
      }
    }
    commandBuilder.set("#StateLabel.TextSpans", label);
    commandBuilder.set("#StateHint.TextSpans", hint);
  }

  /**
   * Show the in-progress card only while attempting &#8212; elapsed vs required
   * and the refining aim. {@code percent} is integer percent, NOT a fraction.
   */
  private static void buildProgressCard(
      @Nonnull UICommandBuilder commandBuilder,
      @Nonnull Store<EntityStore> store,
      @Nonnull Ref<EntityStore> ref,
      @Nonnull State state,
      @Nullable AscensionComponent ascension,
      @Nonnull BreakthroughConfig config,
      @Nullable CultivationPalette palette) {
    // The null check lets the lines below dereference ascension without further guards.
    boolean attempting = state == State.ATTEMPTING && ascension != null;
    commandBuilder.set("#ProgressCard.Visible", attempting);
    if (!attempting) return;

    float required = AscensionManager.requiredSeconds(ascension, config);
    float elapsed = ascension.getProgressSeconds();
    // The percent is not clamped, but the bar fill is: elapsed 45 with required 30 gives 150 and a
    // full bar, and elapsed 12 gives 40 and 0.4. A required of zero or less yields 0 for both,
    // avoiding division by zero.
    int pct = required <= 0.0F ? 0 : Math.round(100.0F * elapsed / required);
    float fill = required <= 0.0F
        ? 0.0F : Math.max(0.0F, Math.min(1.0F, elapsed / required));

    commandBuilder.set("#ProgressLabel.TextSpans",
        Text.of("server.customUI.cultivation.ascension.progress")
            .param("percent", pct)
            .param("elapsed", Math.round(elapsed))
            .param("required", Math.round(required)));
    commandBuilder.set("#ProgressBar.Value", fill);

    // The aim line follows the prestige flag stored on the component, not which button was last
    // pressed on this page.
    Message aim = ascension.isPrestigeRequested()
        ? Text.of("server.customUI.cultivation.ascension.aimPrestige")
        : Text.of("server.customUI.cultivation.ascension.aimPeak");
    commandBuilder.set("#AimLabel.TextSpans", aim);

    // Only reached while attempting, so the vein line is evaluated only when the progress card is
    // visible.
    buildVeinNotice(commandBuilder, store, ref, ascension, config, palette);
  }

  /**
   * The vein warning line: notice 1 is the shallow-vein variant, any other
   * non-zero notice the depleted variant with the live chunk qi.
   */
  private static void buildVeinNotice(
      @Nonnull UICommandBuilder commandBuilder,
      @Nonnull Store<EntityStore> store,
      @Nonnull Ref<EntityStore> ref,
      @Nonnull AscensionComponent ascension,
      @Nonnull BreakthroughConfig config,
      @Nullable CultivationPalette palette) {
    // 0 hides the line. 1 shows the shallow variant with only the required qi. Every other value,
    // negative included, shows the depleted variant with the live chunk qi.
    int notice = ascension.getVeinBlockNotice();
    if (notice == 0) {
      commandBuilder.set("#VeinNoticeLabel.Visible", false);
      return;
    }
    commandBuilder.set("#VeinNoticeLabel.Visible", true);
    int required = Math.round(config.getAscensionMinChunkQi());
    Message message = notice == 1
        ? Text.of("server.customUI.cultivation.ascension.veinShallow")
            .param("required", required)
        : Text.of("server.customUI.cultivation.ascension.veinDepleted")
            .param("qi", Math.round(currentVeinQi(store, ref)))
            .param("required", required);
    commandBuilder.set("#VeinNoticeLabel.TextSpans",
        message.color(CultivationPalette.hex(palette, CultivationPalette.Semantic.NEGATIVE, NEGATIVE_COLOR)));
  }

  /** Live qi of the chunk the player stands in, for the panel line. */
  private static float currentVeinQi(
      @Nonnull Store<EntityStore> store,
      @Nonnull Ref<EntityStore> ref) {
    // Returns 0 when the world or transform is missing. Coordinates are floored before the int
    // cast because the cast truncates toward zero: x = -0.5 floors to block -1, not 0. The block
    // coordinate is then mapped to a chunk coordinate and read at the current time.
    World world = store.getExternalData().getWorld();
    TransformComponent transform = store.getComponent(ref,
        TransformComponent.getComponentType());
    if (world == null || transform == null) return 0.0F;
    Vector3d pos = transform.getPosition();
    int cx = ChunkUtil.chunkCoordinate((int) Math.floor(pos.x));
    int cz = ChunkUtil.chunkCoordinate((int) Math.floor(pos.z));
    return SpiritSenseRange.read(world, cx, cz, System.currentTimeMillis()).qi();
  }

  /**
   * The standing card: ascension count, PEAK flag if true-ascended, and the
   * projected gift bonuses derived from the CURRENT ascension count
   * (capped by {@code ascensionPrestigeMaxStacks}).
   */
  private static void buildStandingCard(
      @Nonnull UICommandBuilder commandBuilder,
      @Nonnull State state,
      @Nullable AscensionComponent ascension,
      @Nonnull BreakthroughConfig config,
      long now) {
    // A missing component counts as zero ascensions, which also leads to the giftNone line below.
    int ascCount = ascension == null ? 0 : ascension.getAscensionCount();
    commandBuilder.set("#AscensionsLabel.TextSpans",
        Text.of("server.customUI.cultivation.ascension.ascensions")
            .param("count", ascCount));

    boolean trueAscended = ascension != null && ascension.isTrueAscension();
    commandBuilder.set("#PeakLabel.Visible", trueAscended);
    if (trueAscended) {
      commandBuilder.set("#PeakLabel.TextSpans",
          Text.of("server.customUI.cultivation.ascension.peakHeld"));
    }

    // Gift stacks follow the ascension count, capped by the configured maximum.
    int stacksLive = Math.min(ascCount,
        Math.max(0, config.getAscensionPrestigeMaxStacks()));
    // Stacks are the count capped by a non-negative max: count 7 with max 5 gives 5, and a
    // negative max becomes 0 and shows giftNone.
    if (stacksLive <= 0) {
      commandBuilder.set("#GiftLabel.TextSpans",
          Text.of("server.customUI.cultivation.ascension.giftNone"));
    } else {
      // Products are rounded after multiplying: 5 stacks at 2.5% per stack gives 12.5, shown as
      // 13.
      int qiPct = Math.round(stacksLive * config.getAscensionPrestigeQiGainPercentPerStack());
      int easePct = Math.round(stacksLive * config.getAscensionPrestigeRitualEasePercentPerStack());
      commandBuilder.set("#GiftLabel.TextSpans",
          Text.of("server.customUI.cultivation.ascension.gift")
              .param("qi", qiPct)
              .param("ease", easePct)
              .param("stacks", stacksLive)
              .param("max", Math.max(0, config.getAscensionPrestigeMaxStacks())));
    }

    // Repeats the state block's cooldown text inside the standing card, computed from the same
    // now.
    boolean cooldownState = state == State.COOLDOWN;
    commandBuilder.set("#CooldownLabel.Visible", cooldownState);
    if (cooldownState) {
      long remainingMs = ascension == null ? 0L : ascension.getCooldownUntilMillis() - now;
      commandBuilder.set("#CooldownLabel.TextSpans",
          Text.of("server.customUI.cultivation.ascension.hint.cooldown")
              .param("time", formatDuration(remainingMs / 1000L)));
    }
  }

  /**
   * Negative input clamps to 0. 59 gives "59s", 60 gives "1m 0s", and 3725 gives "62m 5s", since
   * minutes never roll into hours.
   */
  @Nonnull
  private static String formatDuration(long totalSeconds) {
    long s = Math.max(0L, totalSeconds);
    long min = s / 60L;
    long sec = s % 60L;
    return min > 0L ? (min + "m " + sec + "s") : (sec + "s");
  }

  /**
   * Builds a separate builder and fetches the palette again, so palette changes since build appear
   * in the update.
   */
  private void sendRefresh(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
    UICommandBuilder commandBuilder = new UICommandBuilder();
    refresh(commandBuilder, store, ref, CultivationAPI.getPalette(store, ref));
    this.sendUpdate(commandBuilder, null, false);
  }

  /**
   * A null action is ignored without a refresh, and so is an invalid player or a missing
   * cultivation component. Any other action, including unknown strings, ends in a refresh, and
   * begin runs first so the refresh shows the post-begin state.
   */
  @Override
  public void handleDataEvent(
      @Nonnull Ref<EntityStore> ref,
      @Nonnull Store<EntityStore> store,
      @Nonnull AscensionEventData data) {
    if (data.action == null) return;
    PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
    CultivationComponent cultivation = store.getComponent(ref,
        CultivationComponent.getComponentType());
    if (playerRef == null || !playerRef.isValid() || cultivation == null) return;

    switch (data.action) {
      case AscensionEventData.ACTION_BEGIN -> applyBegin(store, ref, cultivation, playerRef, false);
      case AscensionEventData.ACTION_PRESTIGE -> applyBegin(store, ref, cultivation, playerRef, true);
      default -> { /* ACTION_REFRESH and unknown actions -> refresh */ }
    }
    sendRefresh(store, ref);
  }

  /**
   * The component is re-read after begin so the cooldown seconds reflect whatever begin just
   * stored. The message is only stored here; handleDataEvent's sendRefresh renders it.
   */
  private void applyBegin(
      @Nonnull Store<EntityStore> store,
      @Nonnull Ref<EntityStore> ref,
      @Nonnull CultivationComponent cultivation,
      @Nonnull PlayerRef playerRef,
      boolean prestige) {
    AscensionManager.BeginResult result = AscensionManager.begin(
        store, ref, cultivation, playerRef, prestige);
    AscensionComponent ascension = store.getComponent(ref,
        AscensionComponent.getComponentType());
    CultivationPalette palette = CultivationAPI.getPalette(store, ref);
    pendingStatus = statusMessage(result, ascension, palette);
  }

  /** Status-line message; colored negative exactly when it is an error. */
  @Nullable
  private static Message statusMessage(
      @Nonnull AscensionManager.BeginResult result,
      @Nullable AscensionComponent ascension,
      @Nullable CultivationPalette palette) {
    // SUCCESS and CANCELLED map to null, which clears the status line. The switch has no default,
    // so the compiler requires every BeginResult constant to be listed here.
    String key = switch (result) {
      case SUCCESS, CANCELLED -> null;
      case PROVIDER_ACTIVE -> "server.cultivation.ascension.playerMsg.providerActive";
      case DISABLED -> "server.cultivation.ascension.playerMsg.featureDisabled";
      case PRESTIGE_DISABLED -> "server.cultivation.ascension.playerMsg.prestigeDisabled";
      case NOT_MAX_LEVEL -> "server.cultivation.ascension.playerMsg.notReady";
      case NO_COMPONENT -> "server.cultivation.ascension.playerMsg.noComponent";
      case ALREADY_ATTEMPTING -> "server.cultivation.ascension.playerMsg.alreadyAttempting";
      case ALREADY_TRUE_ASCENDED -> "server.cultivation.ascension.playerMsg.alreadyTrueAscended";
      case ON_COOLDOWN -> "server.cultivation.ascension.playerMsg.onCooldown";
    };
    if (key == null) return null;
    Message message = Text.of(key);
    if (result == AscensionManager.BeginResult.ON_COOLDOWN) {
      long remainingMs = ascension == null ? 0L : ascension.getCooldownUntilMillis()
          - System.currentTimeMillis();
      // Seconds are truncated and clamped at 0, e.g. 4,999 ms shows 4.
      message = message.param("seconds", Math.max(0L, remainingMs / 1000L));
    }
    return message.color(CultivationPalette.hex(palette, CultivationPalette.Semantic.NEGATIVE, NEGATIVE_COLOR));
  }

  /** Event payload codec; the {@code Action} key carries the button identity. */
  public static class AscensionEventData {
    /**
     * These strings link the bindings in build to the switch in handleDataEvent, so both sides
     * must use the same constants.
     */
    static final String KEY_ACTION = "Action";
    static final String ACTION_BEGIN = "begin";
    static final String ACTION_PRESTIGE = "prestige";
    static final String ACTION_REFRESH = "refresh";

    /**
     * action starts null and stays null unless the codec sets it from the Action key;
     * handleDataEvent drops null actions.
     */
    public static final BuilderCodec<AscensionEventData> CODEC =
        BuilderCodec.builder(AscensionEventData.class, AscensionEventData::new)
            .addField(new KeyedCodec<>(KEY_ACTION, Codec.STRING),
                (e, s) -> e.action = s, e -> e.action)
            .build();

    private String action;
  }
}
