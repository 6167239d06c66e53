/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.modules.interaction.interaction;

/** The cooldowns of one entity's interactions; the plugin's interactions only receive it. */
public class CooldownHandler {
}
