/*
 * Holds one oath between two parties as a stored record, with every field written and read by the
 * codec under a fixed key. The type, parties and status are kept as strings and turned back into
 * OathType, Status or UUID comparisons on each call. A stored type that matches no constant gives
 * a null type, while an unknown status reads as ACTIVE. The full constructor starts an oath as
 * ACTIVE, and markBroken or setStatus later move it on.
 */
package plugin.siren.Utils.Oath;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class Oath {

    /**
     * The type and status go to storage by constant name, so renaming an OathType or Status
     * constant leaves older stored names unmatched by fromName.
     */
    public static final BuilderCodec<Oath> CODEC = BuilderCodec.builder(Oath.class, Oath::new)
        .append(new KeyedCodec<>("Id", Codec.STRING), (o, v) -> o.id = v, o -> o.id).add()
        .append(new KeyedCodec<>("Type", Codec.STRING), (o, v) -> o.type = v, o -> o.type).add()
        .append(new KeyedCodec<>("PartyA", Codec.STRING), (o, v) -> o.partyA = v, o -> o.partyA).add()
        .append(new KeyedCodec<>("PartyB", Codec.STRING), (o, v) -> o.partyB = v, o -> o.partyB).add()
        .append(new KeyedCodec<>("SwornMillis", Codec.LONG), (o, v) -> o.swornMillis = v, o -> o.swornMillis).add()
        .append(new KeyedCodec<>("ExpiresAtMillis", Codec.LONG), (o, v) -> o.expiresAtMillis = v, o -> o.expiresAtMillis).add()
        .append(new KeyedCodec<>("Stake", Codec.INTEGER), (o, v) -> o.stake = v, o -> o.stake).add()
        .append(new KeyedCodec<>("SectId", Codec.STRING), (o, v) -> o.sectId = v, o -> o.sectId).add()
        .append(new KeyedCodec<>("Status", Codec.STRING), (o, v) -> o.status = v, o -> o.status).add()
        .append(new KeyedCodec<>("BrokenBy", Codec.STRING), (o, v) -> o.brokenBy = v, o -> o.brokenBy).add()
        .append(new KeyedCodec<>("BrokenMillis", Codec.LONG), (o, v) -> o.brokenMillis = v, o -> o.brokenMillis).add()
        .build();

    public enum Status {
        ACTIVE,
        BROKEN,
        DISSOLVED,
        EXPIRED;

        /**
         * Matches case-insensitively after trimming, so " broken " gives BROKEN; null or any
         * unmatched name falls back to ACTIVE instead of failing.
         */
        @Nonnull
        public static Status fromName(@Nullable String name) {
            if (name != null) {
                for (Status status : values()) {
                    if (status.name().equalsIgnoreCase(name.trim())) {
                        return status;
                    }
                }
            }
            return ACTIVE;
        }
    }

    private String id = "";
    private String type = "";
    private String partyA = "";
    private String partyB = "";
    private long swornMillis;
    private long expiresAtMillis;
    private int stake;
    private String sectId = "";
    private String status = Status.ACTIVE.name();
    private String brokenBy = "";
    private long brokenMillis;

    /**
     * CODEC uses this as its factory before it fills in the stored values.
     */
    public Oath() {
    }

    /**
     * A null sectId is stored as an empty string; OathBreachHooks compares this value with a
     * sect's name.
     */
    public Oath(@Nonnull String id, @Nonnull OathType type,
                @Nonnull UUID partyA, @Nonnull UUID partyB,
                long swornMillis, long expiresAtMillis, int stake,
                @Nullable String sectId) {
        this.id = id;
        this.type = type.name();
        this.partyA = partyA.toString();
        this.partyB = partyB.toString();
        this.swornMillis = swornMillis;
        this.expiresAtMillis = expiresAtMillis;
        this.stake = stake;
        this.sectId = sectId == null ? "" : sectId;
        this.status = Status.ACTIVE.name();
    }

    @Nonnull
    public String getId() {
        return id;
    }

    /**
     * Null when the stored type string matches no OathType, so callers comparing with == simply
     * skip such an oath.
     */
    @Nullable
    public OathType getType() {
        return OathType.fromName(type);
    }

    @Nonnull
    public String getPartyAUuidString() {
        return partyA;
    }

    @Nonnull
    public String getPartyBUuidString() {
        return partyB;
    }

    /**
     * Compares the UUID's string form with both stored parties, ignoring case, so a party stored
     * in upper case still matches.
     */
    public boolean isParty(@Nonnull UUID uuid) {
        String uuidStr = uuid.toString();
        return uuidStr.equalsIgnoreCase(partyA) || uuidStr.equalsIgnoreCase(partyB);
    }

    /**
     * Returns the party opposite known, checking partyA first; null if known is neither party.
     */
    @Nullable
    public String getOtherPartyUuidString(@Nonnull UUID known) {
        String knownStr = known.toString();
        if (knownStr.equalsIgnoreCase(partyA)) {
            return partyB;
        }
        if (knownStr.equalsIgnoreCase(partyB)) {
            return partyA;
        }
        return null;
    }

    public long getSwornMillis() {
        return swornMillis;
    }

    public long getExpiresAtMillis() {
        return expiresAtMillis;
    }

    /**
     * An expiry of zero or below means the oath never expires.
     */
    public boolean hasExpiry() {
        return expiresAtMillis > 0L;
    }

    /**
     * Expiry is inclusive: with expiresAtMillis 1000, a nowMillis of 1000 already counts as
     * expired.
     */
    public boolean isExpired(long nowMillis) {
        return hasExpiry() && nowMillis >= expiresAtMillis;
    }

    public int getStake() {
        return stake;
    }

    @Nonnull
    public String getSectId() {
        return sectId;
    }

    @Nonnull
    public Status getStatus() {
        return Status.fromName(status);
    }

    public void setStatus(@Nonnull Status status) {
        this.status = status.name();
    }

    public boolean isActive() {
        return getStatus() == Status.ACTIVE;
    }

    @Nonnull
    public String getBrokenByUuidString() {
        return brokenBy;
    }

    public long getBrokenMillis() {
        return brokenMillis;
    }

    /**
     * Sets the status, breaker and time together, whereas setStatus(BROKEN) leaves brokenBy and
     * brokenMillis as they were.
     */
    public void markBroken(@Nonnull UUID breaker, long nowMillis) {
        this.status = Status.BROKEN.name();
        this.brokenBy = breaker.toString();
        this.brokenMillis = nowMillis;
    }
}
