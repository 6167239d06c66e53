package plugin.siren.ECS.Technique;

import javax.annotation.Nonnull;

import plugin.siren.Utils.TechniqueChargeManager;

/**
 * Wrapper effect for {@link ChargedTechniqueEffect}s: on activation it only
 * starts the charge-up via {@link TechniqueChargeManager}; the payload is kept
 * for whoever resolves the charge later.
 */
public final class ChargedTechnique implements TechniqueEffect {

    private final ChargedTechniqueEffect payload;

    private ChargedTechnique(@Nonnull ChargedTechniqueEffect payload) {
        this.payload = payload;
    }

    @Nonnull
    public static TechniqueEffect of(@Nonnull ChargedTechniqueEffect payload) {
        return new ChargedTechnique(payload);
    }

    @Nonnull
    public ChargedTechniqueEffect getPayload() {
        return payload;
    }

    @Override
    public void execute(@Nonnull TechniqueContext context) {
        TechniqueChargeManager.begin(context);
    }
}
