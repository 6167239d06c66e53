/*
 * Carries out two techniques that need a live pact between the caster and a partner, and registers
 * the gate that lets them be used. Each effect first looks up an eligible pact through
 * resolvePact, then takes the cost from the shared pact reservoir with TwinPactManager.trySpend.
 * Only after that does it change the caster and the partner, and it plays particles and sound at
 * both of their positions. registerGate must run before the gate is probed, so that TechniqueGate
 * can answer GATE_ID with the same pact check that the effects use. The class holds no mutable
 * state, only constants.
 */
package plugin.siren.ECS.Technique;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.SoundUtil;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.ECS.Components.SpiritPactComponent;
import plugin.siren.Utils.Config.TechniqueParam;
import plugin.siren.Utils.Config.TechniqueRule;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.DaoManager;
import plugin.siren.Utils.Partner.TwinPactManager;
import plugin.siren.Utils.TechniqueBuffManager;
import plugin.siren.Utils.Text;

/**
 * Effects for techniques usable only while the caster has a live spirit pact.
 *
 * The pact gate's availability check is registered on {@link TechniqueGate}
 * so the generic probe does not need to know what a pact is.
 */
public final class PactTechniques {
    /**
     * This id is used in registerGate and in each rule's requiresGates call, so the two must stay
     * identical or the rules will point at a gate that was never registered.
     */
    public static final String GATE_ID = "cultivation:twin_pact";

    private PactTechniques() {}

    /**
     * The eligible pact for this player, or null.
     */
    @Nullable
    private static TwinPactManager.PactResult resolvePact(@Nonnull ComponentAccessor<EntityStore> accessor,
                                                          @Nonnull Ref<EntityStore> ref) {
        // Returns null when the player reference is missing or invalid, when the pact or beast
        // component is absent, or when TwinPactManager finds no eligible result. Every caller
        // treats null as a silent stop.
        PlayerRef playerRef =  accessor.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) return null;

        SpiritPactComponent ownPact =  accessor.getComponent(ref, plugin.siren.ECS.Components.SpiritPactComponent.getComponentType());
        SpiritBeastComponent ownBeast =  accessor.getComponent(ref, plugin.siren.ECS.Components.SpiritBeastComponent.getComponentType());
        if (ownPact == null || ownBeast == null) return null;

        TwinPactManager.PactResult result = TwinPactManager.resolve(accessor, ref, playerRef, ownPact, ownBeast);
        // Results that are not eligible become null, so the gate predicate and both effects rely
        // on one single null test.
        return result != null && result.isEligible() ? result : null;
    }

    public static void registerGate() {
        // The predicate ignores the technique argument and passes only when an eligible pact
        // resolves. The two keys supply the player message and the status text used when the gate
        // blocks.
        TechniqueGate.register(GATE_ID, "server.cultivation.technique.gate.twinPact.playerMsg", "server.cultivation.technique.gate.twinPact.status", (accessor, ref, technique) -> resolvePact(accessor, ref) != null);
    }

    // ── Twin Spirit Descent ──────────────────────────────────────

    @Nonnull
    public static TechniqueRule twinSpiritDescentRule() {
        // The defaults in this parameter array match the fallback values that twinSpiritDescent
        // passes to getParam, so keep the two in step when tuning.
        return new TechniqueRule(
                "twin_spirit_descent", true, false,
                "", "", "", "FOUNDATION_ESTABLISHMENT",
                15f, 20f,
                new TechniqueParam[]{
                        new TechniqueParam("ReservoirCost", 30f),
                        new TechniqueParam("DurationSeconds", 12f),
                        new TechniqueParam("IronBodyBaseReductionPercent", 20f),
                        new TechniqueParam("IronBodyReductionPercentPerBeastLevel", 1f),
                        new TechniqueParam("QiInfusionBaseDamageBonusPercent", 15f),
                        new TechniqueParam("QiInfusionDamageBonusPercentPerBeastLevel", 1f),
                        // Longer pact time = deeper empowerment, up to a cap.
                        new TechniqueParam("MaxDepthBonusPercent", 20f),
                        new TechniqueParam("DepthBonusPercentPerPactSecond", 0.02f)
                }
        ).requiresGates(GATE_ID).pactOnly();
    }

    public static void twinSpiritDescent(@Nonnull TechniqueContext context) {
        ComponentAccessor<EntityStore> accessor = context.getAccessor();
        Ref<EntityStore> ref = context.getRef();

        // The pact is resolved again at cast time, so a pact that lapsed after the gate check
        // makes the cast do nothing.
        TwinPactManager.PactResult pact = resolvePact(accessor, ref);
        if (pact == null) return;

        float cost = context.getParam("ReservoirCost", 30f);
        // The cost is spent before any buff is applied, so a failed spend leaves both players
        // untouched and only sends the shortage message.
        if (!TwinPactManager.trySpend(pact.getOwnPact(), pact.getPartnerPact(), cost)) {
            context.sendMessage(Text.of("server.cultivation.technique.twin_spirit_descent.playerMsg.notEnoughReservoir"));
            return;
        }

        // The lower of the two beast levels drives the scaling, so both partners get the same
        // numbers. For example, levels 8 and 5 give 5.
        int beastLevel = Math.min(pact.getOwnBeastGlobalLevel(), pact.getPartnerBeastGlobalLevel());
        float pactSeconds = pact.getOwnPact().getPactSeconds();
        // The depth bonus grows linearly with pact time and is capped. With the defaults, 600 pact
        // seconds give 0.02 × 600 = 12, and the cap of 20 is reached at 1000 seconds.
        float depthBonus = Math.min(
                context.getParam("MaxDepthBonusPercent", 20f),
                context.getParam("DepthBonusPercentPerPactSecond", 0.02f) * pactSeconds
        );

        // Worked example with the defaults, beast level 5 and depth 12: the reduction before
        // scaling is 20 + 5 + 12 = 37, then it is clamped to at most 90 after context.scaled. The
        // Qi bonus is 15 + 5 + 12 = 32 and has no clamp.
        float duration = context.getParam("DurationSeconds", 12f);

        // Both partners feel the wave, and both buffs keep the same magnitude.
        float ironBodyReduction = Math.min(90f, context.scaled(
                context.getParam("IronBodyBaseReductionPercent", 20f)
                        + context.getParam("IronBodyReductionPercentPerBeastLevel", 1f) * beastLevel
                        + depthBonus
        ));
        float qiInfusionBonus = context.scaled(
                context.getParam("QiInfusionBaseDamageBonusPercent", 15f)
                        + context.getParam("QiInfusionDamageBonusPercentPerBeastLevel", 1f) * beastLevel
                        + depthBonus
        );

        // Caster and partner get the same duration and magnitudes. The partner's buffs go through
        // the caster's accessor using the partner's ref.
        TechniqueBuffManager.activateIronBody(accessor, ref, duration, ironBodyReduction);
        TechniqueBuffManager.activateQiInfusion(accessor, ref, duration, qiInfusionBonus);
        TechniqueBuffManager.activateIronBody(accessor, pact.getPartnerRef(), duration, ironBodyReduction);
        TechniqueBuffManager.activateQiInfusion(accessor, pact.getPartnerRef(), duration, qiInfusionBonus);

        Vector3d pos = context.getPosition();
        // The caster's visuals depend only on the context position. The partner's effects below
        // are handled separately, so either one can be skipped without affecting the other.
        if (pos != null) {
            context.spawnParticle(TWIN_SPIRIT_PARTICLE_ID, pos);
            context.playSound(TWIN_SPIRIT_SOUND_EVENT_ID, pos, 0.9f, 1.0f);
        }

        // The context only covers the caster, so the partner's particle and sound are sent
        // straight through ParticleUtil and playPactSound at the partner's transform position.
        Vector3d partnerPos = resolvePosition(accessor, pact.getPartnerRef());
        if (partnerPos != null) {
            ParticleUtil.spawnParticleEffect(TWIN_SPIRIT_PARTICLE_ID, partnerPos, accessor);
            playPactSound(accessor, partnerPos, TWIN_SPIRIT_SOUND_EVENT_ID, 0.9f, 1.0f);
        }

        // The values are rounded only for display; the buffs keep the unrounded floats.
        context.sendMessage(Text.of("server.cultivation.technique.twin_spirit_descent.playerMsg.activated")
                .param("duration", String.valueOf(Math.round(duration)))
                .param("reduction", String.valueOf(Math.round(ironBodyReduction)))
                .param("bonus", String.valueOf(Math.round(qiInfusionBonus))));
    }

    // ── Yin-Yang Reversion ───────────────────────────────────────

    @Nonnull
    public static TechniqueRule yinYangReversionRule() {
        // Only the reservoir cost and the per-cast shift cap are tunable. Their defaults match the
        // fallbacks in yinYangReversion.
        return new TechniqueRule(
                "yin_yang_reversion", true, false,
                "", "", "", "GOLDEN_CORE_FORMATION",
                25f, 45f,
                new TechniqueParam[]{
                        new TechniqueParam("ReservoirCost", 70f),
                        new TechniqueParam("MaxShiftPercent", 25f)
                }
        ).requiresGates(GATE_ID).pactOnly();
    }

    public static void yinYangReversion(@Nonnull TechniqueContext context) {
        ComponentAccessor<EntityStore> accessor = context.getAccessor();
        Ref<EntityStore> ref = context.getRef();

        TwinPactManager.PactResult pact = resolvePact(accessor, ref);
        if (pact == null) return;

        // Both partners need an active Yin-Yang body.
        CultivationComponent ownCultivation = context.getCultivation();
        // A missing cultivation component or an inactive Yin-Yang state on either side ends the
        // cast silently, with no message and no cost.
        CultivationComponent partnerCultivation = accessor.getComponent(pact.getPartnerRef(), CultivationComponent.getComponentType());
        if (ownCultivation == null || partnerCultivation == null
                || !DaoManager.isYinYangActive(ownCultivation) || !DaoManager.isYinYangActive(partnerCultivation)) {
            return;
        }

        // The caster's Dao component is created if it is missing, but the partner's is not. A
        // partner without one is read as 50 Yin and is never shifted.
        DaoComponent ownDao = DaoManager.getOrCreate(accessor, ref);
        DaoComponent partnerDao = accessor.getComponent(pact.getPartnerRef(), DaoComponent.getComponentType());
        float ownYin = ownDao.getYinPercent();
        float partnerYin = partnerDao == null ? 50f : partnerDao.getYinPercent();
        // Example: own Yin 80 and partner Yin 30 give a midpoint of 55, so the deltas are −25 for
        // the caster and +25 for the partner.
        float midpoint = (ownYin + partnerYin) / 2f;

        float maxShift = context.getParam("MaxShiftPercent", 25f);
        float ownDelta = midpoint - ownYin;
        float partnerDelta = midpoint - partnerYin;

        // Refused when both partners are already within the deadzone of the midpoint.
        float deadzone = Cultivation.getPartnerConfig().get().getPartnerConvergenceDeadzonePercent();
        // This check runs before the spend, so a refusal for already being in harmony costs
        // nothing. It passes only when both deltas are within the configured deadzone.
        if (Math.abs(ownDelta) <= deadzone && Math.abs(partnerDelta) <= deadzone) {
            context.sendMessage(Text.of("server.cultivation.technique.yin_yang_reversion.playerMsg.alreadyInHarmony"));
            return;
        }

        float cost = context.getParam("ReservoirCost", 70f);
        if (!TwinPactManager.trySpend(pact.getOwnPact(), pact.getPartnerPact(), cost)) {
            context.sendMessage(Text.of("server.cultivation.technique.yin_yang_reversion.playerMsg.notEnoughReservoir"));
            return;
        }

        // Each move is capped at maxShift, and the direction flag is true when the midpoint lies
        // above the current Yin. Example: own 90 and partner 20 give a midpoint of 55 and ownDelta
        // −35, so the shift is 25 with the flag false.
        float ownShift = Math.min(maxShift, Math.abs(ownDelta));
        if (ownShift > 0f) {
            float ownRaceBias = Cultivation.getRaceConfig(CultivationManager.getRace(accessor, ref)).getQiAlignmentYinBiasPercent();
            DaoManager.shiftAlignment(ownDao, ownShift, ownDelta > 0f, ownRaceBias);
        }
        float partnerShift = Math.min(maxShift, Math.abs(partnerDelta));
        // This flag records whether the partner's balance was actually changed, and it decides the
        // partner notification at the end.
        boolean partnerShifted = partnerDao != null && partnerShift > 0f;
        if (partnerShifted) {
            float partnerRaceBias = Cultivation.getRaceConfig(CultivationManager.getRace(accessor, pact.getPartnerRef())).getQiAlignmentYinBiasPercent();
            DaoManager.shiftAlignment(partnerDao, partnerShift, partnerDelta > 0f, partnerRaceBias);
        }

        Vector3d pos = context.getPosition();
        if (pos != null) {
            context.spawnParticle(YIN_YANG_PARTICLE_ID, pos, 1.2f);
            context.playSound(YIN_YANG_SOUND_EVENT_ID, pos, 1.0f, 1.1f);
        }

        Vector3d partnerPos = resolvePosition(accessor, pact.getPartnerRef());
        if (partnerPos != null) {
            // The extra numeric arguments include the same 1.2 value that the caster's
            // spawnParticle call receives.
            ParticleUtil.spawnParticleEffect(YIN_YANG_PARTICLE_ID, partnerPos, 0f, 0f, 0f, 1.2f, 0f, accessor);
            playPactSound(accessor, partnerPos, YIN_YANG_SOUND_EVENT_ID, 1.0f, 1.1f);
        }

        // Once the cost is paid, the caster always receives the midpoint message, even if their
        // own shift was zero.
        context.sendMessage(Text.of("server.cultivation.technique.yin_yang_reversion.playerMsg.activated")
                .param("midpoint", String.valueOf(Math.round(midpoint))));
        // Tell the partner too when their balance changed.
        if (partnerShifted) {
            // The partner is found by UUID through the universe, and the message is skipped when
            // no valid player reference comes back.
            PlayerRef partnerPlayerRef = Universe.get().getPlayer(pact.getPartnerUuid());
            if (partnerPlayerRef != null && partnerPlayerRef.isValid()) {
                partnerPlayerRef.sendMessage(Text.of("server.cultivation.technique.yin_yang_reversion.playerMsg.partnerAffected")
                        .param("midpoint", String.valueOf(Math.round(midpoint))));
            }
        }
    }

    @Nullable
    private static Vector3d resolvePosition(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref) {
        TransformComponent transform =  accessor.getComponent(ref, TransformComponent.getComponentType());
        // The position is wrapped in a new Vector3d, so callers get their own object rather than
        // the transform's.
        return transform == null ? null : new Vector3d(transform.getPosition());
    }

    private static void playPactSound(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Vector3d pos, @Nonnull String soundId, float volume, float pitch) {
        // An id that the sound asset map does not know yields Integer.MIN_VALUE, and the sound is
        // skipped without any error.
        int soundIndex = SoundEvent.getAssetMap().getIndex(soundId);
        if (soundIndex == Integer.MIN_VALUE) return;
        SoundUtil.playSoundEvent3d(soundIndex, SoundCategory.SFX, pos.x(), pos.y(), pos.z(), volume, pitch, accessor);
    }

    /**
     * These are asset ids for the particle systems and sound events used by both techniques.
     * Static initialisation makes them available before any effect runs.
     */
    private static final String TWIN_SPIRIT_PARTICLE_ID = "Cultivation_TwinSpiritAura";
    private static final String TWIN_SPIRIT_SOUND_EVENT_ID = "SFX_Divine_Respawn";
    private static final String YIN_YANG_PARTICLE_ID = "Cultivation_YinYangSnap";
    private static final String YIN_YANG_SOUND_EVENT_ID = "SFX_MemoryRestored";
}
