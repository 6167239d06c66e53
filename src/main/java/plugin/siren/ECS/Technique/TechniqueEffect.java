package plugin.siren.ECS.Technique;

import javax.annotation.Nonnull;

/** What a technique does when it is performed. */
@FunctionalInterface
public interface TechniqueEffect {

    void execute(@Nonnull TechniqueContext context);
}
