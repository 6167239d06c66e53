package plugin.siren.Utils.Meridian;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.MeridianEvents;
import plugin.siren.ECS.Components.MeridianInjuryComponent;
import plugin.siren.ECS.Meridian.MeridianInjury;
import plugin.siren.Utils.Text;

/**
 * Shared "deepest meridian first" reduction for the cure paths. Command-buffer callers go through
 * {@link MeridianInjuryManager#reduce}; immediate stores mutate the component directly.
 */
public final class MeridianRepairUtil {

    private MeridianRepairUtil() {}

    /** The deepest injury carried right now (largest remaining severity), or null when none is carried. */
    @Nullable
    public static MeridianInjury deepestCarried(@Nullable MeridianInjuryComponent component) {
        if (component == null) return null;
        MeridianInjury best = null;
        float bestRemaining = 0f;
        for (MeridianInjury injury : MeridianInjury.values()) {
            float remaining = component.getRemainingSeconds(injury);
            if (remaining > bestRemaining) {
                bestRemaining = remaining;
                best = injury;
            }
        }
        return best;
    }

    /** True if at least one meridian injury is carried. */
    public static boolean hasAnyInjury(@Nullable MeridianInjuryComponent component) {
        return deepestCarried(component) != null;
    }

    /** Carried injuries, deepest first - the order the repair budget is burned in. */
    @Nonnull
    private static List<MeridianInjury> orderedDeepestFirst(@Nonnull MeridianInjuryComponent component) {
        List<MeridianInjury> carried = new ArrayList<>();
        for (MeridianInjury injury : MeridianInjury.values()) {
            if (component.getRemainingSeconds(injury) > 0f) carried.add(injury);
        }
        carried.sort((a, b) -> Float.compare(
                component.getRemainingSeconds(b), component.getRemainingSeconds(a)));
        return carried;
    }

    /**
     * Burns up to {@code totalSeconds} of reduction across up to {@code maxInjuriesTouched} carried
     * meridian injuries, deepest first. Returns how many injuries were actually touched (a full
     * cure counts as touching that injury).
     */
    public static int reduceDeepestFirst(@Nonnull ComponentAccessor<EntityStore> store,
                                          @Nonnull Ref<EntityStore> ref, @Nullable PlayerRef playerRef,
                                          float totalSeconds, int maxInjuriesTouched,
                                          @Nonnull String cureSource) {
        MeridianInjuryComponent component = store.getComponent(ref, MeridianInjuryComponent.getComponentType());
        if (component == null || totalSeconds <= 0f || maxInjuriesTouched <= 0) return 0;

        List<MeridianInjury> order = orderedDeepestFirst(component);
        float budget = totalSeconds;
        int touched = 0;
        for (MeridianInjury injury : order) {
            if (touched >= maxInjuriesTouched || budget <= 0f) break;
            float remaining = component.getRemainingSeconds(injury);
            if (remaining <= 0f) continue;

            float slice = Math.min(remaining, budget);
            if (reduceOne(store, ref, playerRef, component, injury, slice, cureSource)) {
                // A pre-cure cancellation does not count against the cap (the injury is untouched).
                budget -= slice;
                touched++;
            }
        }
        return touched;
    }

    private static boolean reduceOne(@Nonnull ComponentAccessor<EntityStore> store,
                                      @Nonnull Ref<EntityStore> ref, @Nullable PlayerRef playerRef,
                                      @Nonnull MeridianInjuryComponent component, @Nonnull MeridianInjury injury,
                                      float seconds, @Nonnull String cureSource) {
        if (store instanceof CommandBuffer<EntityStore> buffer) {
            // The command-buffer path cannot report whether the full cure was cancelled;
            // detect it as "the component did not change".
            float before = component.getRemainingSeconds(injury);
            MeridianInjuryManager.reduce(buffer, ref, playerRef, injury, seconds, cureSource);
            return component.getRemainingSeconds(injury) != before;
        }
        // Immediate-mutation stores: mutate the component directly so the full-cure outcome is reported exactly.
        return reduceOneDirect(ref, playerRef, component, injury, seconds, cureSource);
    }

    /**
     * Immediate-store reduction of one injury slice; returns false only when a full cure was vetoed.
     */
    private static boolean reduceOneDirect(@Nonnull Ref<EntityStore> ref, @Nullable PlayerRef playerRef,
                                            @Nonnull MeridianInjuryComponent component,
                                            @Nonnull MeridianInjury injury, float seconds,
                                            @Nonnull String cureSource) {
        float remainingAfter = component.getRemainingSeconds(injury) - seconds;
        if (remainingAfter > 0f) {
            // Normal partial repair - NOT a cure, so no pre-cure event and no player message.
            component.setRemainingSeconds(injury, remainingAfter);
            return true;
        }

        // Full cure: clamp to exactly 0 and clear magnitude; a full Dantian cure also clears spill.
        MeridianEvents.PreMeridianCureEvent pre = new MeridianEvents.PreMeridianCureEvent(ref, playerRef, injury, cureSource);
        if (!MeridianEvents.firePreMeridianCure(pre)) {
            return false; // vetoed - fully untouched, no cure event, no message.
        }
        component.setRemainingSeconds(injury, 0f);
        component.setMagnitude(injury, 0f);
        if (injury == MeridianInjury.CRACKED_DANTIAN) {
            component.setSpillRatePerSecond(0f);
        }
        MeridianEvents.fireMeridianCure(
                new MeridianEvents.MeridianCureEvent(ref, playerRef, injury, cureSource));
        if (playerRef != null && playerRef.isValid()) {
            playerRef.sendMessage(Text.of("server.cultivation.meridian.playerMsg.cured")
                    .param("injury", Text.of(injury.getNameKey())));
        }
        return true;
    }
}
