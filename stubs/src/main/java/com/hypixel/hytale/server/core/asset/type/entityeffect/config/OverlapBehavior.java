/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.asset.type.entityeffect.config;

/** What adding an effect that is already active does: extend its time, overwrite it, or keep it. */
public enum OverlapBehavior { EXTEND, OVERWRITE, IGNORE }
