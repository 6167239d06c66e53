/*
 * Tracks which secret realm site an entity is inside during a session, whether its closing warning
 * and farewell have been sent, and the escort area centred on a chunk that is given on entry.
 * markInside starts a visit and clearInside ends it. Between them, the two mark methods set flags
 * that turn on only; only markInside and clearInside set them back to false.
 */
package plugin.siren.ECS.Components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

import plugin.siren.Cultivation;

/**
 * Session state for secret realm sites: which site the player is
 * currently inside (if any), whether the closing warning and farewell
 * have been delivered, and the escort chunk area. Not persisted.
 */
public class SecretRealmStateComponent implements Component<EntityStore> {

    @Nullable
    private String insideSiteId;
    private boolean warnedClosing;
    private boolean farewellSent;
    @Nullable
    private String escortWorld;
    private int escortChunkX;
    private int escortChunkZ;
    private int escortRadiusChunks;

    public static ComponentType<EntityStore, SecretRealmStateComponent> getComponentType() {
        return Cultivation.get().getSecretRealmStateComponentType();
    }

    @Nullable
    public String getInsideSiteId() {
        return insideSiteId;
    }

    /**
     * Resets both flags, so re-entering any site, even the same one, lets the warning and the
     * farewell be sent again.
     */
    public void markInside(String siteId, String world, int chunkX, int chunkZ, int radiusChunks) {
        this.insideSiteId = siteId;
        this.warnedClosing = false;
        this.farewellSent = false;
        this.escortWorld = world;
        this.escortChunkX = chunkX;
        this.escortChunkZ = chunkZ;
        this.escortRadiusChunks = radiusChunks;
    }

    /**
     * Sets the site id and escort world to null but leaves the escort chunk coordinates and radius
     * as they were, until the next markInside overwrites them.
     */
    public void clearInside() {
        this.insideSiteId = null;
        this.warnedClosing = false;
        this.farewellSent = false;
        this.escortWorld = null;
    }

    public boolean isWarnedClosing() {
        return warnedClosing;
    }

    public void markWarnedClosing() {
        this.warnedClosing = true;
    }

    public boolean isFarewellSent() {
        return farewellSent;
    }

    public void markFarewellSent() {
        this.farewellSent = true;
    }

    @Nullable
    public String getEscortWorld() {
        return escortWorld;
    }

    public int getEscortChunkX() {
        return escortChunkX;
    }

    public int getEscortChunkZ() {
        return escortChunkZ;
    }

    public int getEscortRadiusChunks() {
        return escortRadiusChunks;
    }

    @Nullable
    @Override
    public Component<EntityStore> clone() {
        // Copies every field, including the escort area, so a clone keeps the visit in progress.
        SecretRealmStateComponent copy = new SecretRealmStateComponent();
        copy.insideSiteId = this.insideSiteId;
        copy.warnedClosing = this.warnedClosing;
        copy.farewellSent = this.farewellSent;
        copy.escortWorld = this.escortWorld;
        copy.escortChunkX = this.escortChunkX;
        copy.escortChunkZ = this.escortChunkZ;
        copy.escortRadiusChunks = this.escortRadiusChunks;
        return copy;
    }
}
