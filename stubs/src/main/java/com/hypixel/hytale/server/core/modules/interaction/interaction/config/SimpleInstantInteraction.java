/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;

/** An interaction that does all its work at once, when first run. */
public abstract class SimpleInstantInteraction {
    public static final BuilderCodec<SimpleInstantInteraction> CODEC =
            BuilderCodec.abstractBuilder(SimpleInstantInteraction.class).build();

    protected abstract void firstRun(InteractionType type, InteractionContext context, CooldownHandler cooldownHandler);

    /** Runs the interaction (the host's entry to {@link #firstRun}). */
    public final void run(InteractionType type, InteractionContext context, CooldownHandler cooldownHandler) {
        firstRun(type, context, cooldownHandler);
    }
}
