/*
 * Stores an entity's personal realm state: a bit mask of carved stages, a geometry version, a
 * weather element string, the world and transform to send the entity back to, and the time it last
 * entered. The CODEC encodes all ten fields and turns null strings into empty ones as it decodes.
 * The two string setters do the same, so both decoding and setting keep these strings non-null.
 * setReturnPoint flattens a Transform into five floats, and toReturnTransform rebuilds one once a
 * return world id is recorded.
 */
package plugin.siren.ECS.Components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.Cultivation;

/**
 * Persistent per-entity state for a personal realm instance: carved
 * stages, geometry version, weather element and the point to return to.
 */
public class SeaComponent implements Component<EntityStore> {

    /**
     * Return coordinates use FLOAT keys to match the float fields, so saved positions keep only
     * single precision.
     */
    public static final BuilderCodec<SeaComponent> CODEC = BuilderCodec
            .builder(SeaComponent.class, SeaComponent::new)
            .append(new KeyedCodec<>("CarvedStageMask", Codec.INTEGER),
                    (c, v) -> c.carvedStageMask = v, c -> c.carvedStageMask).add()
            .append(new KeyedCodec<>("GeometryVersion", Codec.INTEGER),
                    (c, v) -> c.geometryVersion = v, c -> c.geometryVersion).add()
            .append(new KeyedCodec<>("WeatherElement", Codec.STRING),
                    (c, v) -> c.weatherElement = v == null ? "" : v, c -> c.weatherElement).add()
            .append(new KeyedCodec<>("ReturnWorldUuid", Codec.STRING),
                    (c, v) -> c.returnWorldUuid = v == null ? "" : v, c -> c.returnWorldUuid).add()
            .append(new KeyedCodec<>("ReturnX", Codec.FLOAT),
                    (c, v) -> c.returnX = v, c -> c.returnX).add()
            .append(new KeyedCodec<>("ReturnY", Codec.FLOAT),
                    (c, v) -> c.returnY = v, c -> c.returnY).add()
            .append(new KeyedCodec<>("ReturnZ", Codec.FLOAT),
                    (c, v) -> c.returnZ = v, c -> c.returnZ).add()
            .append(new KeyedCodec<>("ReturnYaw", Codec.FLOAT),
                    (c, v) -> c.returnYaw = v, c -> c.returnYaw).add()
            .append(new KeyedCodec<>("ReturnPitch", Codec.FLOAT),
                    (c, v) -> c.returnPitch = v, c -> c.returnPitch).add()
            .append(new KeyedCodec<>("LastEnteredMillis", Codec.LONG),
                    (c, v) -> c.lastEnteredMillis = v, c -> c.lastEnteredMillis).add()
            .build();

    private int carvedStageMask;
    private int geometryVersion;
    private String weatherElement = "";
    private String returnWorldUuid = "";
    private float returnX;
    private float returnY;
    private float returnZ;
    private float returnYaw;
    private float returnPitch;
    private long lastEnteredMillis;

    public static ComponentType<EntityStore, SeaComponent> getComponentType() {
        return Cultivation.get().getSeaComponentType();
    }

    public SeaComponent() {
    }

    /**
     * Strings are shared by reference, which is enough because Java strings cannot change.
     */
    public SeaComponent(SeaComponent other) {
        this.carvedStageMask = other.carvedStageMask;
        this.geometryVersion = other.geometryVersion;
        this.weatherElement = other.weatherElement;
        this.returnWorldUuid = other.returnWorldUuid;
        this.returnX = other.returnX;
        this.returnY = other.returnY;
        this.returnZ = other.returnZ;
        this.returnYaw = other.returnYaw;
        this.returnPitch = other.returnPitch;
        this.lastEnteredMillis = other.lastEnteredMillis;
    }

    @Nullable
    @Override
    public Component<EntityStore> clone() {
        return new SeaComponent(this);
    }

    public int getCarvedStageMask() {
        return carvedStageMask;
    }

    public void setCarvedStageMask(int carvedStageMask) {
        this.carvedStageMask = carvedStageMask;
    }

    /**
     * Each realm ordinal owns the bit 1 << ordinal, so ordinals 0 through 31 map to distinct bits.
     * For example, after marking ordinals 0 and 2 the mask is 5 (binary 101), and isStageCarved(1)
     * is false.
     */
    public boolean isStageCarved(int realmOrdinal) {
        return (carvedStageMask & (1 << realmOrdinal)) != 0;
    }

    /**
     * Sets the bit with OR, so marking a stage that is already carved leaves the mask unchanged.
     * Only setCarvedStageMask can clear bits.
     */
    public void markStageCarved(int realmOrdinal) {
        carvedStageMask |= (1 << realmOrdinal);
    }

    public int getGeometryVersion() {
        return geometryVersion;
    }

    public void setGeometryVersion(int geometryVersion) {
        this.geometryVersion = geometryVersion;
    }

    public String getWeatherElement() {
        return weatherElement;
    }

    public void setWeatherElement(String weatherElement) {
        this.weatherElement = weatherElement == null ? "" : weatherElement;
    }

    public String getReturnWorldUuid() {
        return returnWorldUuid;
    }

    public void setReturnWorldUuid(String returnWorldUuid) {
        this.returnWorldUuid = returnWorldUuid == null ? "" : returnWorldUuid;
    }

    public float getReturnX() {
        return returnX;
    }

    public void setReturnX(float returnX) {
        this.returnX = returnX;
    }

    public float getReturnY() {
        return returnY;
    }

    public void setReturnY(float returnY) {
        this.returnY = returnY;
    }

    public float getReturnZ() {
        return returnZ;
    }

    public void setReturnZ(float returnZ) {
        this.returnZ = returnZ;
    }

    public float getReturnYaw() {
        return returnYaw;
    }

    public void setReturnYaw(float returnYaw) {
        this.returnYaw = returnYaw;
    }

    public float getReturnPitch() {
        return returnPitch;
    }

    public void setReturnPitch(float returnPitch) {
        this.returnPitch = returnPitch;
    }

    public long getLastEnteredMillis() {
        return lastEnteredMillis;
    }

    public void setLastEnteredMillis(long lastEnteredMillis) {
        this.lastEnteredMillis = lastEnteredMillis;
    }

    /** Records the world and transform to return to. */
    public void setReturnPoint(@Nonnull String worldUuid, @Nonnull Transform transform) {
        // lastEnteredMillis is not changed here; it has its own setter.
        this.returnWorldUuid = worldUuid;
        Vector3d position = transform.getPosition();
        // The double position is narrowed to float, so large coordinates lose precision. Only
        // pitch and yaw are kept, and roll is dropped.
        this.returnX = (float) position.x;
        this.returnY = (float) position.y;
        this.returnZ = (float) position.z;
        this.returnPitch = transform.getRotation().pitch();
        this.returnYaw = transform.getRotation().yaw();
    }

    /**
     * Returns the recorded return transform, or {@code null} if no
     * return world has been set.
     */
    @Nullable
    public Transform toReturnTransform() {
        // The only check is on the world id, so a point at 0,0,0 still counts once a world id is
        // set, and setReturnWorldUuid with an empty string turns the return off.
        if (returnWorldUuid.isEmpty()) {
            return null;
        }
        // Rebuilds the rotation from pitch, yaw and zero roll, reversing what setReturnPoint read,
        // and widens the float coordinates back to doubles.
        return new Transform(new Vector3d(returnX, returnY, returnZ),
                new Rotation3f(returnPitch, returnYaw, 0.0f));
    }
}
