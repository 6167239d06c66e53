package plugin.siren.ECS.Dao;

import javax.annotation.Nullable;

/**
 * The elements of the Dao system, each backed by a DamageCause id.
 *
 * <h2>The two rings</h2>
 *
 * There are two restraint cycles in this class, not one. The five primaries
 * ({@link #isClassicRing()} true) form one cycle: wood restrains earth, earth restrains
 * water, water restrains fire, fire restrains metal, metal restrains wood. The five mutants
 * form a second cycle in the same direction: ice, wind, poison, lightning, void, and back
 * to ice. {@link #ringOf} groups them, so {@link #overcomes} and {@link #overcomeBy} work
 * within the ring rather than walking the whole enum.
 *
 * {@link #mutantFallback()} maps each mutant element to a primary one.
 */
public enum DaoElement {

    WOOD("Cultivation_Wood", "server.cultivation.dao.element.wood", true),
    EARTH("Cultivation_Earth", "server.cultivation.dao.element.earth", true),
    WATER("Cultivation_Water", "server.cultivation.dao.element.water", true),
    FIRE("Fire", "server.cultivation.dao.element.fire", true),
    METAL("Cultivation_Metal", "server.cultivation.dao.element.metal", true),

    ICE("Ice", "server.cultivation.dao.element.ice", false),
    WIND("Cultivation_Wind", "server.cultivation.dao.element.wind", false),
    POISON("Poison", "server.cultivation.dao.element.poison", false),
    LIGHTNING("Cultivation_Lightning", "server.cultivation.dao.element.lightning", false),
    VOID("Cultivation_Void", "server.cultivation.dao.element.voidElement", false);

    private final String damageCauseId;
    private final String translationKey;
    private final boolean classicRing;

    DaoElement(String damageCauseId, String translationKey, boolean classicRing) {
        this.damageCauseId = damageCauseId;
        this.translationKey = translationKey;
        this.classicRing = classicRing;
    }

    public String getDamageCauseId() {
        return damageCauseId;
    }

    public String getTranslationKey() {
        return translationKey;
    }

    public boolean isClassicRing() {
        return classicRing;
    }

    /**
     * The element this one restrains: the next element in its ring.
     * <p>
     * This is exactly {@link #overcomeBy()} inverted - "this overcomes that" and
     * "that is overcome by this" are the same relationship read from opposite ends.
     */
    public DaoElement overcomes() {
        // Find this element in its ring and answer with the next one - the
        // classic primaries and the mutants are two separate cycles, see ringOf.
        DaoElement[] ring = ringOf(classicRing);
        for (int i = 0; i < ring.length; i++) {
            if (ring[i] == this) {
                return ring[(i + 1) % ring.length];
            }
        }
        return this;  // Unreachable: every element is in its own ring.
    }

    /**
     * The element that restrains this one: the previous element in its ring.
     */
    public DaoElement overcomeBy() {
        // Within-ring predecessor.
        DaoElement[] ring = ringOf(classicRing);
        for (int i = 0; i < ring.length; i++) {
            if (ring[i] == this) {
                return ring[(i - 1 + ring.length) % ring.length];
            }
        }
        return this;
    }

    /** The element's restraint cycle: the classic five, or the mutant five, never both. */
    private static DaoElement[] ringOf(boolean classicRing) {
        return classicRing
                ? new DaoElement[] {WOOD, EARTH, WATER, FIRE, METAL}
                : new DaoElement[] {ICE, WIND, POISON, LIGHTNING, VOID};
    }

    /**
     * The primary element a mutant falls back to. Returns the element itself for a primary.
     */
    public DaoElement mutantFallback() {
        return switch (this) {
            case ICE -> WATER;
            case WIND -> WOOD;
            case POISON -> EARTH;
            case LIGHTNING -> FIRE;
            case VOID -> METAL;
            default -> this;
        };
    }

    /** Resolves an element by enum name, case-insensitive; null for blank or unknown names. */
    @Nullable
    public static DaoElement fromName(@Nullable String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        for (DaoElement element : values()) {
            if (element.name().equalsIgnoreCase(name.trim())) {
                return element;
            }
        }
        return null;
    }

    /**
     * Reverse lookup: given a DamageCause id, which element (if any) does it belong to?
     * Returns null for ids no element uses.
     */
    @Nullable
    public static DaoElement fromDamageCauseId(@Nullable String damageCauseId) {
        if (damageCauseId == null) {
            return null;
        }
        for (DaoElement element : values()) {
            if (element.damageCauseId.equals(damageCauseId)) {
                return element;
            }
        }
        return null;
    }
}
