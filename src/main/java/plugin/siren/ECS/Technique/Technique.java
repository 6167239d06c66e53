package plugin.siren.ECS.Technique;

import com.hypixel.hytale.server.core.Message;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Utils.Config.TechniqueRule;
import plugin.siren.Utils.Text;

/**
 * A registered cultivation technique: id, names, default rule (its compiled-in tuning; the
 * technique config may override it, see TechniqueManager.getRule) and effect.
 *
 * <p>The built-in techniques of BuiltInTechniques, FistTechniques, FlashyTechniques,
 * DaoAndRaceTechniques and PactTechniques are registered here; FusedTechniques registers its own
 * and is loaded from here so they are in {@link #all()} as soon as this class is. Names are
 * {@code server.cultivation.technique.<id>.name}, descriptions {@code ...<id>.description}.
 */
public final class Technique {

    private static final Map<String, Technique> BY_ID = new LinkedHashMap<>();

    public static final Technique ONE_STEP_THOUSAND_LI = builtIn("One Step, a Thousand Li",
            BuiltInTechniques.oneStepRule(), BuiltInTechniques::oneStepThousandLi);

    static {
        builtIn("Sword Flight", BuiltInTechniques.swordFlyingRule(), BuiltInTechniques::swordFlying);
        builtIn("Sword Qi Slash", BuiltInTechniques.swordQiSlashRule(), BuiltInTechniques::swordQiSlash);
        builtIn("Nine Heavens Thunder Palm", BuiltInTechniques.thunderPalmRule(), BuiltInTechniques::thunderPalm);
        builtIn("Iron Body", BuiltInTechniques.ironBodyRule(), BuiltInTechniques::ironBody);
        builtIn("Cloud Step", BuiltInTechniques.cloudStepRule(), BuiltInTechniques::cloudStep);
        builtIn("Healing Pulse", BuiltInTechniques.healingPulseRule(), BuiltInTechniques::healingPulse);
        builtIn("Qi Barrier", BuiltInTechniques.qiBarrierRule(), BuiltInTechniques::qiBarrier);
        builtIn("Qi Infusion", BuiltInTechniques.qiInfusionRule(), BuiltInTechniques::qiInfusion);
        builtIn("Meridian Opening Art", BuiltInTechniques.meridianOpeningArtRule(),
                ChargedTechnique.of(BuiltInTechniques::meridianOpeningArt));

        builtIn("Crashing Mountain Fist", FistTechniques.crashingMountainFistRule(), FistTechniques::crashingMountainFist);
        builtIn("Hundred Rending Fists", FistTechniques.hundredRendingFistsRule(), FistTechniques::hundredRendingFists);
        builtIn("Heaven-Shaking Fist", FistTechniques.heavenShakingFistRule(),
                ChargedTechnique.of(FistTechniques::heavenShakingFist));

        builtIn("Qi Beam", FlashyTechniques.qiBeamRule(), ChargedTechnique.of(FlashyTechniques::qiBeam));
        builtIn("Myriad Swords", FlashyTechniques.myriadSwordsRule(), ChargedTechnique.of(FlashyTechniques::myriadSwords));
        builtIn("Starfall Strike", FlashyTechniques.starfallStrikeRule(), ChargedTechnique.of(FlashyTechniques::starfallStrike));

        builtIn("Blazing Lotus", DaoAndRaceTechniques.blazingLotusRule(), DaoAndRaceTechniques::blazingLotus);
        builtIn("Frozen Domain", DaoAndRaceTechniques.frozenDomainRule(), DaoAndRaceTechniques::frozenDomain);
        builtIn("Golden Edge", DaoAndRaceTechniques.goldenEdgeRule(), DaoAndRaceTechniques::goldenEdge);
        builtIn("Gale Rend", DaoAndRaceTechniques.galeRendRule(), DaoAndRaceTechniques::galeRend);
        builtIn("Venom Mist", DaoAndRaceTechniques.venomMistRule(), DaoAndRaceTechniques::venomMist);
        builtIn("Thunderclap Descent", DaoAndRaceTechniques.thunderclapDescentRule(), DaoAndRaceTechniques::thunderclapDescent);
        builtIn("Mountain Press", DaoAndRaceTechniques.mountainPressRule(), DaoAndRaceTechniques::mountainPress);
        builtIn("Void Devour", DaoAndRaceTechniques.voidDevourRule(), DaoAndRaceTechniques::voidDevour);
        builtIn("Verdant Renewal", DaoAndRaceTechniques.verdantRenewalRule(), DaoAndRaceTechniques::verdantRenewal);
        builtIn("Flowing Current", DaoAndRaceTechniques.flowingCurrentRule(), DaoAndRaceTechniques::flowingCurrent);
        builtIn("Blood Devour", DaoAndRaceTechniques.bloodDevourRule(), DaoAndRaceTechniques::bloodDevour);
        builtIn("Divine Descent", DaoAndRaceTechniques.divineDescentRule(), DaoAndRaceTechniques::divineDescent);
        builtIn("Boundless Potential", DaoAndRaceTechniques.boundlessPotentialRule(), DaoAndRaceTechniques::boundlessPotential);

        builtIn("Twin Spirit Descent", PactTechniques.twinSpiritDescentRule(), PactTechniques::twinSpiritDescent);
        builtIn("Yin-Yang Reversion", PactTechniques.yinYangReversionRule(), PactTechniques::yinYangReversion);
        // The pact techniques require the twin-pact gate; it is registered together with them.
        PactTechniques.registerGate();

        // Reading a FusedTechniques field loads that class, which runs its own Technique.register calls.
        Technique fused = FusedTechniques.THUNDEROUS_BLADE_REQUIEM;
    }

    private final String id;
    private final String displayName;
    @Nullable
    private final String nameKey;
    private final TechniqueRule defaultRule;
    private final TechniqueEffect effect;

    private Technique(String id, String displayName, @Nullable String nameKey,
                      TechniqueRule defaultRule, TechniqueEffect effect) {
        this.id = id;
        this.displayName = displayName;
        this.nameKey = nameKey;
        this.defaultRule = defaultRule;
        this.effect = effect;
    }

    /**
     * Registers a technique (a later registration under the same id replaces the earlier one).
     *
     * @param nameKey        language key of its name, or null to show {@code displayName}
     * @param descriptionKey language key of its description, or null (for the language file; no page shows it)
     */
    @Nonnull
    public static synchronized Technique register(@Nonnull String id, @Nonnull String displayName,
                                                  @Nullable String nameKey, @Nullable String descriptionKey,
                                                  @Nonnull TechniqueRule defaultRule, @Nonnull TechniqueEffect effect) {
        Technique technique = new Technique(id, displayName, nameKey, defaultRule, effect);
        BY_ID.put(id.toLowerCase(Locale.ROOT), technique);
        return technique;
    }

    private static Technique builtIn(String displayName, TechniqueRule rule, TechniqueEffect effect) {
        String id = rule.getId();
        return register(id, displayName, "server.cultivation.technique." + id + ".name",
                "server.cultivation.technique." + id + ".description", rule, effect);
    }

    /** The technique with this id (case-insensitive), or null for null, blank or unknown ids. */
    @Nullable
    public static synchronized Technique fromId(@Nullable String id) {
        if (id == null || id.isBlank()) return null;
        return BY_ID.get(id.trim().toLowerCase(Locale.ROOT));
    }

    /** Every registered technique, in registration order. */
    @Nonnull
    public static synchronized Collection<Technique> all() {
        return Collections.unmodifiableCollection(BY_ID.values());
    }

    @Nonnull
    public String getId() {
        return id;
    }

    @Nonnull
    public String getDisplayName() {
        return displayName;
    }

    @Nullable
    public String getNameKey() {
        return nameKey;
    }

    /** The rule the technique was registered with; TechniqueManager.getRule applies config overrides. */
    @Nonnull
    public TechniqueRule getDefaultRule() {
        return defaultRule;
    }

    @Nonnull
    public TechniqueEffect getEffect() {
        return effect;
    }

    /** The technique's name as a message: translated when it has a name key, else its display name. */
    @Nonnull
    public Message toNameMessage() {
        return nameKey != null ? Text.of(nameKey) : Message.raw(displayName);
    }

    @Override
    public String toString() {
        return id;
    }
}
