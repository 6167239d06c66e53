package plugin.siren.Utils.Dao;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.BeastEvents;
import plugin.siren.API.BodyTemperingEvents;
import plugin.siren.API.TechniqueEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.DaoComprehensionComponent;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.ECS.Dao.PersonalDao;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.Utils.Config.DaoComprehensionConfig;
import plugin.siren.Utils.DaoManager;
import plugin.siren.Utils.LifeBound.LifeBoundManager;
import plugin.siren.Utils.TechniqueUnlockManager;

/**
 * The seven built-in {@link PersonalDao} definitions and the hooks that credit comprehension to them.
 *
 * <h3>The seven Dao paths</h3>
 * <ul>
 *   <li><b>Sword Dao</b> — grows with kills made while holding a sword-family item and with
 *       sword-family technique casts. Manifested, it raises damage dealt with a sword-family weapon
 *       and shortens the cooldown of sword-family techniques.</li>
 *   <li><b>Slaughter Dao</b> — grows with every kill (player kills weigh more) and records a kill
 *       momentum stack. Manifested, every strike deals extra damage per current stack.</li>
 *   <li><b>Space Dao</b> — grows with One Step Thousand Li casts and with the first entry into each
 *       distinct secret realm site. Hidden until comprehended. Manifested, it grants One Step Thousand
 *       Li and makes one-step techniques cheaper in qi and faster to recast.</li>
 *   <li><b>Beast Taming Dao</b> — grows only with successful tames. Manifested, every strike deals
 *       extra damage while the bound beast is summoned.</li>
 *   <li><b>Devil Dao</b> — grows with player kills and decays as real time passes. Manifested, every
 *       strike rolls a random bonus between the configured minimum and maximum.</li>
 *   <li><b>Body Refinement Dao</b> — grows with granted body tempering XP. Manifested, every strike
 *       deals extra damage.</li>
 *   <li><b>Elemental Dao</b> — grows the first time each element (caster or weapon) is experienced in
 *       combat. Manifested, every strike deals extra damage.</li>
 * </ul>
 *
 * <p>Every value is read from {@link DaoComprehensionConfig}.</p>
 */
public final class BuiltInPersonalDaos {

    public static final String SWORD_KEY = "sword";
    public static final String SLAUGHTER_KEY = "slaughter";
    public static final String SPACE_KEY = "space";
    public static final String BEAST_TAMING_KEY = "beasttaming";
    public static final String DEVIL_KEY = "devil";
    public static final String BODY_REFINEMENT_KEY = "bodyrefinement";
    public static final String ELEMENTAL_KEY = "elemental";

    private BuiltInPersonalDaos() {}

    /** Registers the seven personal definitions and their gain-event listeners. */
    public static void registerAll() {
        DaoComprehensionManager.registerPersonalDao(buildSword());
        DaoComprehensionManager.registerPersonalDao(buildSlaughter());
        DaoComprehensionManager.registerPersonalDao(buildSpace());
        DaoComprehensionManager.registerPersonalDao(buildBeastTaming());
        DaoComprehensionManager.registerPersonalDao(buildDevil());
        DaoComprehensionManager.registerPersonalDao(buildBodyRefinement());
        DaoComprehensionManager.registerPersonalDao(buildElemental());

        // Sword and Space Dao comprehension from technique casts.
        TechniqueEvents.onTechniquePerform(BuiltInPersonalDaos::onTechniquePerform);
        // Manifested Daos reprice techniques before they are performed.
        TechniqueEvents.onPreTechniquePerform(BuiltInPersonalDaos::onPreTechniquePerform);
        BeastEvents.onBeastTameAttempt(BuiltInPersonalDaos::onBeastTameAttempt);

        // Body Refinement Dao: every granted point of body tempering XP grows it
        BodyTemperingEvents.onXpGain(BuiltInPersonalDaos::onBodyTemperingXpGain);
    }

    // ------------------------------------------------------------------
    // Definitions
    // ------------------------------------------------------------------

    private static @Nonnull PersonalDao buildSword() {
        DaoComprehensionConfig config = Cultivation.getDaoComprehensionConfig().get();
        return PersonalDao.builder(SWORD_KEY)
                .name("server.cultivation.personalDao.sword.name")
                .description("server.cultivation.personalDao.sword.description")
                .howToComprehend("server.cultivation.personalDao.sword.howTo")
                .sortOrder(100)
                .manifestThreshold(config.getSwordDaoManifestThreshold())
                .maxComprehension(config.getSwordDaoMaxComprehension())
                .manifestation(new SwordManifestation())
                .build();
    }

    private static @Nonnull PersonalDao buildSlaughter() {
        DaoComprehensionConfig config = Cultivation.getDaoComprehensionConfig().get();
        return PersonalDao.builder(SLAUGHTER_KEY)
                .name("server.cultivation.personalDao.slaughter.name")
                .description("server.cultivation.personalDao.slaughter.description")
                .howToComprehend("server.cultivation.personalDao.slaughter.howTo")
                .sortOrder(200)
                .manifestThreshold(config.getSlaughterDaoManifestThreshold())
                .maxComprehension(config.getSlaughterDaoMaxComprehension())
                .manifestation(new SlaughterManifestation())
                .build();
    }

    private static @Nonnull PersonalDao buildSpace() {
        DaoComprehensionConfig config = Cultivation.getDaoComprehensionConfig().get();
        return PersonalDao.builder(SPACE_KEY)
                .name("server.cultivation.personalDao.space.name")
                .description("server.cultivation.personalDao.space.description")
                .howToComprehend("server.cultivation.personalDao.space.howTo")
                .sortOrder(300)
                .manifestThreshold(config.getSpaceDaoManifestThreshold())
                .maxComprehension(config.getSpaceDaoMaxComprehension())
                // Not shown until the player has some Space comprehension.
                .hiddenUntilComprehended(true)
                .manifestation(new SpaceManifestation())
                .build();
    }

    private static @Nonnull PersonalDao buildBeastTaming() {
        DaoComprehensionConfig config = Cultivation.getDaoComprehensionConfig().get();
        return PersonalDao.builder(BEAST_TAMING_KEY)
                .name("server.cultivation.personalDao.beasttaming.name")
                .description("server.cultivation.personalDao.beasttaming.description")
                .howToComprehend("server.cultivation.personalDao.beasttaming.howTo")
                .sortOrder(400)
                .manifestThreshold(config.getBeastTamingDaoManifestThreshold())
                .maxComprehension(config.getBeastTamingDaoMaxComprehension())
                .manifestation(new BeastTamingManifestation())
                .build();
    }

    private static @Nonnull PersonalDao buildDevil() {
        DaoComprehensionConfig config = Cultivation.getDaoComprehensionConfig().get();
        return PersonalDao.builder(DEVIL_KEY)
                .name("server.cultivation.personalDao.devil.name")
                .description("server.cultivation.personalDao.devil.description")
                .howToComprehend("server.cultivation.personalDao.devil.howTo")
                .sortOrder(500)
                .manifestThreshold(config.getDevilDaoManifestThreshold())
                .maxComprehension(config.getDevilDaoMaxComprehension())
                .manifestation(new DevilManifestation())
                .build();
    }

    private static @Nonnull PersonalDao buildBodyRefinement() {
        DaoComprehensionConfig config = Cultivation.getDaoComprehensionConfig().get();
        return PersonalDao.builder(BODY_REFINEMENT_KEY)
                .name("server.cultivation.personalDao.bodyrefinement.name")
                .description("server.cultivation.personalDao.bodyrefinement.description")
                .howToComprehend("server.cultivation.personalDao.bodyrefinement.howTo")
                .sortOrder(600)
                .manifestThreshold(config.getBodyRefinementDaoManifestThreshold())
                .maxComprehension(config.getBodyRefinementDaoMaxComprehension())
                .manifestation(new BodyRefinementManifestation())
                .build();
    }

    private static @Nonnull PersonalDao buildElemental() {
        DaoComprehensionConfig config = Cultivation.getDaoComprehensionConfig().get();
        return PersonalDao.builder(ELEMENTAL_KEY)
                .name("server.cultivation.personalDao.elemental.name")
                .description("server.cultivation.personalDao.elemental.description")
                .howToComprehend("server.cultivation.personalDao.elemental.howTo")
                .sortOrder(700)
                .manifestThreshold(config.getElementalDaoManifestThreshold())
                .maxComprehension(config.getElementalDaoMaxComprehension())
                .manifestation(new ElementalManifestation())
                .build();
    }

    // ------------------------------------------------------------------
    // Manifestations (effects scale with the comprehension fraction)
    // ------------------------------------------------------------------

    private static final class SwordManifestation implements PersonalDao.Manifestation {
        @Override
        public float outgoingDamageMultiplier(@Nonnull ComponentAccessor<EntityStore> accessor,
                @Nonnull Ref<EntityStore> attackerRef, @Nullable Ref<EntityStore> targetRef,
                float fraction) {
            DaoComprehensionConfig config = Cultivation.getDaoComprehensionConfig().get();
            LifeBoundManager.HeldItemLocation held =
                    LifeBoundManager.locateHeldItem(accessor, attackerRef);
            ItemStack weapon = held == null ? null : held.stack();
            // Bonus only with a sword-family weapon in hand.
            if (!isSwordFamily(weapon, config)) {
                return 1.0f;
            }
            return 1.0f + fraction * (config.getSwordDaoDamagePercentAtMax() / 100.0f);
        }

        @Override
        public void priceTechnique(@Nonnull ComponentAccessor<EntityStore> accessor,
                @Nonnull Ref<EntityStore> ref,
                @Nonnull TechniqueEvents.PreTechniquePerformEvent event, float fraction) {
            DaoComprehensionConfig config = Cultivation.getDaoComprehensionConfig().get();
            // Sword-family techniques only, matched by EXACT config id — never by id substring, or the
            // sword Dao would discount every technique whose name happens to contain a sword word.
            if (!matchesCsvExact(event.technique().getId(), config.getSwordDaoTechniqueIds())) {
                return;
            }
            float discount = clampDiscount(fraction
                    * (config.getSwordDaoTechniqueCooldownPercentAtMax() / 100.0f));
            event.setCooldownSeconds(event.cooldownSeconds() * (1.0f - discount));
        }
    }

    private static final class SlaughterManifestation implements PersonalDao.Manifestation {
        @Override
        public float outgoingDamageMultiplier(@Nonnull ComponentAccessor<EntityStore> accessor,
                @Nonnull Ref<EntityStore> attackerRef, @Nullable Ref<EntityStore> targetRef,
                float fraction) {
            // Stacks are tracked per player; non-player attackers get no bonus.
            PlayerRef attackerPlayer = accessor.getComponent(attackerRef, PlayerRef.getComponentType());
            if (attackerPlayer == null) {
                return 1.0f;
            }
            DaoComprehensionConfig config = Cultivation.getDaoComprehensionConfig().get();
            int stacks = PersonalDaoManager.currentSlaughterStacks(
                    attackerPlayer.getUuid(), config.getSlaughterDaoStackSeconds());
            if (stacks <= 0) {
                return 1.0f;
            }
            return 1.0f + stacks * fraction
                    * (config.getSlaughterDaoDamagePercentPerStack() / 100.0f);
        }
    }

    private static final class SpaceManifestation implements PersonalDao.Manifestation {
        @Override
        public void priceTechnique(@Nonnull ComponentAccessor<EntityStore> accessor,
                @Nonnull Ref<EntityStore> ref,
                @Nonnull TechniqueEvents.PreTechniquePerformEvent event, float fraction) {
            DaoComprehensionConfig config = Cultivation.getDaoComprehensionConfig().get();
            // One-step techniques only, matched by EXACT config id — never substring — for the same
            // reason the sword Dao's discount is exact: id text inside a longer name must not matter.
            if (!matchesCsvExact(event.technique().getId(), config.getSpaceDaoTechniqueIds())) {
                return;
            }
            float qiDiscount = clampDiscount(fraction
                    * (config.getSpaceDaoOneStepQiPercentAtMax() / 100.0f));
            float cooldownDiscount = clampDiscount(fraction
                    * (config.getSpaceDaoOneStepCooldownPercentAtMax() / 100.0f));
            event.setQiCost(event.qiCost() * (1.0f - qiDiscount));
            event.setCooldownSeconds(event.cooldownSeconds() * (1.0f - cooldownDiscount));
        }

        @Override
        public void onManifested(@Nonnull ComponentAccessor<EntityStore> accessor,
                @Nonnull Ref<EntityStore> ref, @Nullable PlayerRef playerRef) {
            // Manifesting the Space Dao grants One Step Thousand Li.
            if (playerRef == null) {
                return;
            }
            String taughtKey = "server.cultivation.personalDao.playerMsg.spaceGrantedArt";
            TechniqueUnlockManager.grant(accessor, ref, playerRef,
                    Technique.ONE_STEP_THOUSAND_LI, taughtKey);
        }
    }

    private static final class BeastTamingManifestation implements PersonalDao.Manifestation {
        @Override
        public float outgoingDamageMultiplier(@Nonnull ComponentAccessor<EntityStore> accessor,
                @Nonnull Ref<EntityStore> attackerRef, @Nullable Ref<EntityStore> targetRef,
                float fraction) {
            // Pays only while the bound beast is summoned.
            SpiritBeastComponent spirit = accessor.getComponent(attackerRef,
                    SpiritBeastComponent.getComponentType());
            if (spirit == null || !spirit.hasBeast() || !spirit.isSummoned()) {
                return 1.0f;
            }
            DaoComprehensionConfig config = Cultivation.getDaoComprehensionConfig().get();
            return 1.0f + fraction * (config.getBeastTamingDaoDamagePercentAtMax() / 100.0f);
        }
    }

    private static final class DevilManifestation implements PersonalDao.Manifestation {
        @Override
        public float outgoingDamageMultiplier(@Nonnull ComponentAccessor<EntityStore> accessor,
                @Nonnull Ref<EntityStore> attackerRef, @Nullable Ref<EntityStore> targetRef,
                float fraction) {
            DaoComprehensionConfig config = Cultivation.getDaoComprehensionConfig().get();
            // A fresh roll on every strike between the configured min and max (max kept >= min),
            // scaled by the comprehension fraction.
            float min = config.getDevilDaoDamagePercentMinAtMax();
            float max = Math.max(min, config.getDevilDaoDamagePercentMaxAtMax());
            float rolledPercent = min + ThreadLocalRandom.current().nextFloat() * (max - min);
            return 1.0f + fraction * (rolledPercent / 100.0f);
        }
    }

    private static final class BodyRefinementManifestation implements PersonalDao.Manifestation {
        @Override
        public float outgoingDamageMultiplier(@Nonnull ComponentAccessor<EntityStore> accessor,
                @Nonnull Ref<EntityStore> attackerRef, @Nullable Ref<EntityStore> targetRef,
                float fraction) {
            DaoComprehensionConfig config = Cultivation.getDaoComprehensionConfig().get();
            return 1.0f + fraction * (config.getBodyRefinementDaoDamagePercentAtMax() / 100.0f);
        }
    }

    private static final class ElementalManifestation implements PersonalDao.Manifestation {
        @Override
        public float outgoingDamageMultiplier(@Nonnull ComponentAccessor<EntityStore> accessor,
                @Nonnull Ref<EntityStore> attackerRef, @Nullable Ref<EntityStore> targetRef,
                float fraction) {
            DaoComprehensionConfig config = Cultivation.getDaoComprehensionConfig().get();
            return 1.0f + fraction * (config.getElementalDaoDamagePercentAtMax() / 100.0f);
        }
    }

    /** Clamps a pricing discount to [0, 0.95] so a perfected Dao can never make a price free. */
    private static float clampDiscount(float discount) {
        return Math.max(0f, Math.min(0.95f, discount));
    }

    // ------------------------------------------------------------------
    // Comprehension credit hooks
    // ------------------------------------------------------------------

    /**
     * A confirmed kill by {@code killerRef}. <em>Sword Dao</em>: credited only while a sword-family
     * item is held. <em>Slaughter Dao</em>: every kill credits (player kills weigh more via
     * {@code slaughterDaoPlayerKillMultiplier}) and records a momentum stack. <em>Devil Dao</em>:
     * player kills only.
     */
    public static void onKill(@Nonnull ComponentAccessor<EntityStore> accessor,
            @Nonnull Ref<EntityStore> killerRef, @Nonnull PlayerRef killerPlayerRef,
            boolean victimIsPlayer) {
        DaoComprehensionConfig config = Cultivation.getDaoComprehensionConfig().get();
        if (!config.isPersonalDaoEnabled()) {
            return;
        }

        LifeBoundManager.HeldItemLocation held =
                LifeBoundManager.locateHeldItem(accessor, killerRef);
        ItemStack weapon = held == null ? null : held.stack();

        // Sword Dao — only from a sword-family item.
        if (isSwordFamily(weapon, config)) {
            creditIfPositive(accessor, killerRef, SWORD_KEY, config.getSwordDaoPerSwordKill(), killerPlayerRef);
        }

        // Slaughter Dao — every kill grows it, plus the kill momentum.
        float slaughterAmount = config.getSlaughterDaoPerKill();
        if (victimIsPlayer) {
            slaughterAmount *= config.getSlaughterDaoPlayerKillMultiplier();
        }
        creditIfPositive(accessor, killerRef, SLAUGHTER_KEY, slaughterAmount, killerPlayerRef);
        PersonalDaoManager.recordSlaughterKill(killerPlayerRef.getUuid(),
                config.getSlaughterDaoMaxStacks(), config.getSlaughterDaoStackSeconds());

        // Devil Dao — only player kills; accrued decay is settled first.
        if (victimIsPlayer) {
            creditDevilPvpKill(accessor, killerRef, killerPlayerRef, config);
        }
    }

    /** Settles the devil's accrued decay, then credits the PvP kill. */
    private static void creditDevilPvpKill(@Nonnull ComponentAccessor<EntityStore> accessor,
            @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
            @Nonnull DaoComprehensionConfig config) {
        // Definition absent → touch nothing, not even the decay clock.
        if (DaoComprehensionManager.getPersonalDao(DEVIL_KEY) == null) {
            return;
        }
        settleDevilDecay(accessor, ref, config);
        creditIfPositive(accessor, ref, DEVIL_KEY, config.getDevilDaoPerPvpKill(), playerRef);
    }

    private static void settleDevilDecay(@Nonnull ComponentAccessor<EntityStore> accessor,
            @Nonnull Ref<EntityStore> ref, @Nonnull DaoComprehensionConfig config) {
        DaoComprehensionComponent comprehension = DaoComprehensionManager.getOrCreate(accessor, ref);
        long now = System.currentTimeMillis();
        long last = comprehension.getDevilDaoLastTouchedMillis();
        comprehension.setDevilDaoLastTouchedMillis(now);
        // The first touch only starts the clock; nothing decays from an empty Devil Dao.
        if (last <= 0L || comprehension.getPersonalComprehension(DEVIL_KEY) <= 0f) {
            return;
        }
        float hours = (now - last) / 3_600_000f;
        if (hours <= 0f) {
            return;
        }
        float owed = hours * config.getDevilDaoDecayPerHour();
        if (owed <= 0f) {
            return;
        }
        PersonalDao dao = DaoComprehensionManager.getPersonalDao(DEVIL_KEY);
        if (dao != null) {
            DaoComprehensionManager.addComprehension(accessor, ref, dao, -owed, null);
        }
    }

    /**
     * The player enters a secret realm. <em>Space Dao</em>: the first entry into each distinct site
     * credits once; repeated entries into the same site grow nothing.
     */
    public static void onSecretRealmEntry(@Nonnull ComponentAccessor<EntityStore> accessor,
            @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull String siteId) {
        DaoComprehensionConfig config = Cultivation.getDaoComprehensionConfig().get();
        if (!config.isPersonalDaoEnabled()) {
            return;
        }

        DaoComprehensionComponent comprehension = DaoComprehensionManager.getOrCreate(accessor, ref);
        if (!comprehension.addCreditedSpaceRealmSite(siteId)) {
            return; // this site was already credited
        }
        creditIfPositive(accessor, ref, SPACE_KEY, config.getSpaceDaoPerSecretRealmEntry(), playerRef);
    }

    /**
     * A tame attempt was rolled ({@code BeastEvents.onBeastTameAttempt}). <em>Beast Taming Dao</em>:
     * only a SUCCESSFUL tame credits — a failed attempt grows nothing.
     */
    private static void onBeastTameAttempt(@Nonnull BeastEvents.BeastTameAttemptEvent event) {
        if (!event.success()) {
            return;
        }
        Ref<EntityStore> ref = event.ref();
        ComponentAccessor<EntityStore> accessor = ref.getStore();
        DaoComprehensionConfig config = Cultivation.getDaoComprehensionConfig().get();
        if (!config.isPersonalDaoEnabled()) {
            return;
        }
        creditIfPositive(accessor, ref, BEAST_TAMING_KEY,
                config.getBeastTamingDaoPerSuccessfulTame(), event.player());
    }

    /**
     * Body tempering XP was granted ({@code BodyTemperingEvents.onXpGain}). <em>Body Refinement
     * Dao</em>: the credit is the granted amount times the configured rate.
     */
    private static void onBodyTemperingXpGain(
            @Nonnull BodyTemperingEvents.XpGainEvent event) {
        Ref<EntityStore> ref = event.ref();
        ComponentAccessor<EntityStore> accessor = ref.getStore();
        DaoComprehensionConfig config = Cultivation.getDaoComprehensionConfig().get();
        if (!config.isPersonalDaoEnabled()) {
            return;
        }
        // Only credit entities that already have a comprehension component.
        if (DaoComprehensionManager.getIfPresent(accessor, ref) == null) {
            return;
        }
        creditIfPositive(accessor, ref, BODY_REFINEMENT_KEY,
                event.amount() * config.getBodyRefinementDaoPerXpGranted(), event.player());
    }

    /**
     * Combat with an element ({@code DaoManager.CombatElement}). <em>Elemental Dao</em>: the caster's
     * element and the weapon's element each credit the first time they are experienced.
     */
    public static void onElementalCombat(@Nonnull ComponentAccessor<EntityStore> accessor,
            @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
            @Nonnull DaoManager.CombatElement combat) {
        DaoComprehensionConfig config = Cultivation.getDaoComprehensionConfig().get();
        if (!config.isPersonalDaoEnabled()) {
            return;
        }
        DaoComprehensionComponent comprehension = DaoComprehensionManager.getOrCreate(accessor, ref);
        creditNewElement(accessor, ref, comprehension, combat.element(), playerRef, config);
        creditNewElement(accessor, ref, comprehension, combat.weaponElement(), playerRef, config);
    }

    /** Credits the elemental Dao when {@code element} was never experienced before. */
    private static void creditNewElement(@Nonnull ComponentAccessor<EntityStore> accessor,
            @Nonnull Ref<EntityStore> ref, @Nonnull DaoComprehensionComponent comprehension,
            @Nullable DaoElement element, @Nonnull PlayerRef playerRef,
            @Nonnull DaoComprehensionConfig config) {
        if (element == null || !comprehension.addExperiencedElement(element.name())) {
            return;
        }
        creditIfPositive(accessor, ref, ELEMENTAL_KEY, config.getElementalDaoPerNewElement(), playerRef);
    }

    // ------------------------------------------------------------------
    // Technique casts
    // ------------------------------------------------------------------

    /**
     * A technique was performed ({@code TechniqueEvents.onTechniquePerform}).
     * <ul>
     *   <li><em>Sword Dao</em>: sword-family techniques credit the key.</li>
     *   <li><em>Space Dao</em>: one-step techniques credit the key.</li>
     * </ul>
     */
    private static void onTechniquePerform(@Nonnull TechniqueEvents.TechniquePerformEvent event) {
        Ref<EntityStore> ref = event.ref();
        ComponentAccessor<EntityStore> accessor = ref.getStore();
        DaoComprehensionConfig config = Cultivation.getDaoComprehensionConfig().get();
        if (!config.isPersonalDaoEnabled()) {
            return;
        }
        // Only credit entities that already have a comprehension component.
        if (DaoComprehensionManager.getIfPresent(accessor, ref) == null) {
            return;
        }

        String techniqueId = event.technique().getId();
        PlayerRef playerRef = event.player();

        // Sword Dao — any sword-family technique cast.
        if (matchesCsvExact(techniqueId, config.getSwordDaoTechniqueIds())) {
            creditIfPositive(accessor, ref, SWORD_KEY, config.getSwordDaoPerSwordTechnique(), playerRef);
        }

        // Space Dao — configured one-step techniques only.
        if (matchesCsvExact(techniqueId, config.getSpaceDaoTechniqueIds())) {
            creditIfPositive(accessor, ref, SPACE_KEY, config.getSpaceDaoPerTeleport(), playerRef);
        }

    }

    /**
     * The pre-perform hook ({@code TechniqueEvents.onPreTechniquePerform}). Each manifested Dao's
     * {@link PersonalDao.Manifestation#priceTechnique} decides what, if anything, it reprices.
     */
    private static void onPreTechniquePerform(@Nonnull TechniqueEvents.PreTechniquePerformEvent event) {
        Ref<EntityStore> ref = event.ref();
        ComponentAccessor<EntityStore> accessor = ref.getStore();
        DaoComprehensionConfig config = Cultivation.getDaoComprehensionConfig().get();
        if (!config.isPersonalDaoEnabled()) {
            return;
        }
        DaoComprehensionComponent comprehension = DaoComprehensionManager.getIfPresent(accessor, ref);
        if (comprehension == null || comprehension.getManifestedKeys().isEmpty()) {
            return;
        }
        for (String key : comprehension.getManifestedKeys()) {
            PersonalDao dao = DaoComprehensionManager.getPersonalDao(key);
            if (dao == null) {
                continue;
            }
            float fraction = PersonalDaoManager.fractionOf(comprehension, dao);
            dao.getManifestation().priceTechnique(accessor, ref, event, fraction);
        }
    }

    // ------------------------------------------------------------------
    // Plumbing
    // ------------------------------------------------------------------

    /**
     * Credit {@code amount} to personal Dao {@code key} and handle a manifest crossing.
     * {@code amount <= 0} is ignored.
     */
    private static void creditIfPositive(@Nonnull ComponentAccessor<EntityStore> accessor,
            @Nonnull Ref<EntityStore> ref, @Nonnull String key, float amount,
            @Nullable PlayerRef playerRef) {
        if (amount <= 0f) {
            return;
        }
        PersonalDao dao = DaoComprehensionManager.getPersonalDao(key);
        if (dao == null) {
            return; // not registered
        }
        DaoComprehensionManager.ComprehensionResult result =
                DaoComprehensionManager.addComprehension(accessor, ref, dao, amount, playerRef);
        PersonalDaoManager.handleManifestCrossing(accessor, ref, result, playerRef);
    }

    /**
     * True when {@code weapon} belongs to the sword family — by item-id keyword from the config CSV.
     */
    private static boolean isSwordFamily(@Nullable ItemStack weapon, @Nonnull DaoComprehensionConfig config) {
        if (weapon == null || weapon.isEmpty()) {
            return false;
        }
        Item item = weapon.getItem();
        if (item == null) {
            return false;
        }
        String id = item.getId();
        return id != null && matchesCsvSubstring(id, config.getSwordDaoItemKeywords());
    }

    /**
     * True when any non-empty entry of the comma-separated {@code csv} occurs within {@code value},
     * case-insensitively. Blank/empty entries are skipped — an entry of {@code ""} must never match
     * everything via substring match.
     */
    private static boolean matchesCsvSubstring(@Nonnull String value, @Nullable String csv) {
        if (csv == null || csv.isBlank()) {
            return false;
        }
        String lower = value.toLowerCase(Locale.ROOT);
        for (String token : csv.split(",")) {
            String trimmed = token.trim().toLowerCase(Locale.ROOT);
            if (!trimmed.isEmpty() && lower.contains(trimmed)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when {@code value} EXACTLY equals any non-empty entry of the comma-separated {@code csv},
     * case-insensitively — the twin of {@link #matchesCsvSubstring} for membership checks that must
     * never substring-match (a technique id). Blank entries skipped.
     */
    private static boolean matchesCsvExact(@Nullable String value, @Nullable String csv) {
        if (value == null || csv == null || csv.isBlank()) {
            return false;
        }
        for (String token : csv.split(",")) {
            String trimmed = token.trim();
            if (!trimmed.isEmpty() && trimmed.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }
}
