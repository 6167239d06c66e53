package plugin.siren.Utils.QiDeviation;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.NotificationStyle;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.NotificationUtil;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.QiDeviationComponent;
import plugin.siren.Utils.Config.QiDeviationConfig;
import plugin.siren.Utils.Text;

/**
 * Logic core for the qi-deviation (走火入魔) status. The per-player component
 * lives in {@link QiDeviationComponent}; manifestation, recovery and its
 * read-side effects (qi-gain penalty, heart-devil risk) route through here.
 *
 * <p>Stacking policy is {@code extend}: a second affliction while already
 * afflicted resets {@code afflictedUntilMillis} to {@code now + full base
 * duration} rather than stacking onto the remaining time.
 *
 * <p>While afflicted, heart-devil trials drain more composure (applied via the
 * {@link CultivationEvents.PreHeartDevilTrialEvent} handler wired in
 * {@link #init()}).
 */
public final class QiDeviationManager {

  private QiDeviationManager() {}

  /** Wire cross-system listeners. */
  public static void init() {
    // Heart-devil trial inherits affliction: while deviated, every trial
    // drains more composure by the configured percentage.
    CultivationEvents.onPreHeartDevilTrial(QiDeviationManager::raiseRiskIfAfflicted);
  }

  /** {@code true} when the global kill-switch is on; the whole system bypasses otherwise. */
  public static boolean isEnabled() {
    return Cultivation.getQiDeviationConfig().get().isDeviationEnabled();
  }

  /** {@code true} while the player's deviation hasn't expired. */
  public static boolean isAfflicted(@Nullable QiDeviationComponent component) {
    // Compares against wall-clock time, so a stored 0 or any past timestamp reads as not
    // afflicted.
    return component != null && System.currentTimeMillis() < component.getAfflictedUntilMillis();
  }

  /**
   * Multiplier to scale qi gain by. Returns
   * {@code 1 - deviationQiGainPenaltyPercent/100} (floored at 0) while
   * afflicted, otherwise {@code 1}.
   */
  public static float getQiMultiplier(
      @Nonnull CommandBuffer<EntityStore> cb,
      @Nonnull Ref<EntityStore> ref) {
    if (!isEnabled()) return 1.0F;
    QiDeviationComponent c =
        cb.getComponent(ref, QiDeviationComponent.getComponentType());
    if (!isAfflicted(c)) return 1.0F;
    float penaltyPct = Cultivation.getQiDeviationConfig().get().getDeviationQiGainPenaltyPercent();
    // Worked example: a 25% penalty gives 0.75. Values above 100 clamp to 0 rather than going
    // negative, for example 150 gives 0 instead of -0.5.
    return Math.max(0.0F, 1.0F - penaltyPct / 100.0F);
  }

  /**
   * Apply (or refresh via {@code extend}) qi-deviation on {@code ref}.
   *
   * @param cb                 CommandBuffer for component writes
   * @param ref                The afflicted player.
   * @param playerRef          Receives the localized notify; usually the same player.
   * @param breakthroughRitual Whether the affliction comes from a breakthrough
   *                           ritual; currently does not change the outcome.
   */
  public static void afflict(
      @Nonnull CommandBuffer<EntityStore> cb,
      @Nonnull Ref<EntityStore> ref,
      @Nullable PlayerRef playerRef,
      boolean breakthroughRitual) {
    if (!isEnabled()) return;
    QiDeviationComponent c =
        cb.getComponent(ref, QiDeviationComponent.getComponentType());
    // The component is created the first time a player is afflicted. Until then the read paths
    // treat the player as unaffected.
    if (c == null) {
      c = new QiDeviationComponent();
      cb.putComponent(ref, QiDeviationComponent.getComponentType(), c);
    }
    QiDeviationConfig config = Cultivation.getQiDeviationConfig().get();
    // Fractional minutes are kept before truncating to whole milliseconds. For example, 2.5
    // minutes becomes 150000 ms.
    long durationMs = (long) (config.getDeviationBaseDurationMinutes() * 60_000.0F);
    long now = System.currentTimeMillis();
    c.setAfflictedUntilMillis(now + durationMs);
    // Clearing the last-reminder time makes the next tick with a valid recipient immediately due
    // for a reminder.
    c.setLastReminderMillis(0L);
    if (playerRef != null && playerRef.isValid()) {
      // The duration shown to the player is rounded; 2.5 minutes displays as 3.
      playerRef.sendMessage(Text.of("server.cultivation.deviation.playerMsg.afflicted")
          .param("minutes", String.valueOf(Math.round(config.getDeviationBaseDurationMinutes())))
          .param("penalty", String.valueOf(Math.round(config.getDeviationQiGainPenaltyPercent()))));
      NotificationUtil.sendNotification(playerRef.getPacketHandler(),
          Text.of("server.cultivation.deviation.notice.afflicted"),
          null, null, null, NotificationStyle.Warning);
    }
  }

  /**
   * Cure immediately: clears the {@code afflictedUntil} timestamp and sends
   * the {@code playerMsg.curedByPill} message.
   *
   * @return {@code true} if the call actually cured a live affliction.
   */
  public static boolean cure(
      @Nonnull CommandBuffer<EntityStore> cb,
      @Nonnull Ref<EntityStore> ref,
      @Nullable PlayerRef playerRef) {
    QiDeviationComponent c =
        cb.getComponent(ref, QiDeviationComponent.getComponentType());
    // Unlike the other entry points, this does not check the kill-switch. A missing or expired
    // component returns false and sends nothing.
    if (!isAfflicted(c)) return false;
    c.setAfflictedUntilMillis(0L);
    if (playerRef != null && playerRef.isValid()) {
      playerRef.sendMessage(Text.of("server.cultivation.deviation.playerMsg.curedByPill"));
    }
    return true;
  }

  /**
   * Tick the companion-cure multiplier + emit periodic reminder chat.
   *
   * <p>Effect: when {@code companionPresent}, the remaining time is shrunk by
   * an extra {@code (multiplier - 1)} so a companion truly accelerates the
   * cure. The amount is computed from {@code dt} so the rate is independent
   * of the actual call frequency.
   *
   * @param cb             CommandBuffer for component writes
   * @param ref            Player reference
   * @param playerRef      Recipient of the reminder/wearoff message; allowed null.
   * @param dt             Time since last sample, in seconds.
   * @param companionPresent Whether an active companion stands beside the player
   *                       this tick.
   */
  public static void tickCompanionAssist(
      @Nonnull CommandBuffer<EntityStore> cb,
      @Nonnull Ref<EntityStore> ref,
      @Nullable PlayerRef playerRef,
      float dt,
      boolean companionPresent) {
    if (!isEnabled()) return;
    QiDeviationComponent c =
        cb.getComponent(ref, QiDeviationComponent.getComponentType());
    if (!isAfflicted(c)) return;
    QiDeviationConfig config = Cultivation.getQiDeviationConfig().get();
    if (companionPresent) {
      // multiplier > 1 means a companion accelerates the cure, so the
      // remaining time drains extra on top of the baseline 1x drain
      // that wall-clock time already applies. With mult = 1 (baseline) nothing
      // happens here; with mult = 2 the timer falls twice as fast, i.e. the
      // player recovers in half the time.
      float boost = Math.max(0.0F, config.getDeviationCompanionCureMultiplier() - 1.0F);
      // Worked example: a multiplier of 3 with dt 0.5 gives a boost of 2, which shrinks the timer
      // by 1000 ms. Amounts under 1 ms truncate to 0 and are not carried over.
      long shrinkMs = (long) (boost * dt * 1000.0F);
      if (shrinkMs > 0L) {
        c.setAfflictedUntilMillis(c.getAfflictedUntilMillis() - shrinkMs);
      }
    }
    // Sampled after the shrink, so the expiry check and the reminder both see the adjusted
    // timestamp.
    long now = System.currentTimeMillis();
    // Recovery: countdown elapsed → wear off.
    if (!isAfflicted(c)) {
      // Resetting to 0 makes later ticks stop at the earlier afflicted check, so the wear-off
      // message goes out once per expiry.
      c.setAfflictedUntilMillis(0L);
      if (playerRef != null && playerRef.isValid()) {
        playerRef.sendMessage(Text.of("server.cultivation.deviation.playerMsg.wornOff"));
      }
      return;
    }
    // Reminder cadence: emit at most once per configured interval.
    // Skipped when interval <= 0.
    if (playerRef == null || !playerRef.isValid()) return;
    float intervalSec = config.getDeviationReminderIntervalSeconds();
    if (intervalSec <= 0.0F) return;
    // The interval is converted to milliseconds, so 30 seconds means at least 30000 ms between
    // reminders.
    if (now - c.getLastReminderMillis() < (long) (intervalSec * 1000.0F)) return;
    c.setLastReminderMillis(now);
    long remainingSec = Math.max(0L, (c.getAfflictedUntilMillis() - now) / 1000L);
    // Worked example: 90 s remaining rounds to 2 minutes. 20 s remaining rounds to 0 and is raised
    // to 1, so the reminder never shows 0 minutes.
    int remainingMin = Math.max(1, Math.round(remainingSec / 60.0F));
    playerRef.sendMessage(Text.of("server.cultivation.deviation.playerMsg.reminder")
        .param("minutes", String.valueOf(remainingMin)));
  }

  /**
   * Heart-devil trial inheritance: while afflicted, the trial fails more
   * harshly. We scale the composure-drain the trial drives, which raises the
   * effective risk of a poor outcome. Does not gate or block the trial.
   */
  private static void raiseRiskIfAfflicted(@Nonnull CultivationEvents.PreHeartDevilTrialEvent event) {
    if (!isEnabled()) return;
    Store<EntityStore> store = event.ref().getStore();
    // Without a store the component cannot be read, so the trial keeps its unscaled drain.
    if (store == null) return;
    QiDeviationComponent c =
        store.getComponent(event.ref(), QiDeviationComponent.getComponentType());
    if (!isAfflicted(c)) return;
    float riskPct = Cultivation.getQiDeviationConfig().get().getDeviationHeartDevilRiskIncreasePercent();
    if (riskPct <= 0.0F) return;
    // Worked example: a 50% increase multiplies the drain by 1.5.
    event.setComposureDrain(event.composureDrain() * (1.0F + riskPct / 100.0F));
  }
}
