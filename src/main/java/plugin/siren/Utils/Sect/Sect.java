/*
 * Keeps one sect's state and converts it to and from a flat keyed record through CODEC. Role and
 * membership sets hold UUID strings and are saved as comma-joined text. Buildings, pavilion offers
 * and mission rows are saved with semicolons, and contribution is saved as uuid:amount pairs.
 * Every collection setter used by the codec clears its target before parsing, so a load replaces
 * the data rather than merging into it. Role checks compare a UUID's string form against these
 * sets, and rankOf returns the highest role that matches. Set and list getters hand out the live
 * collection, while the contribution map is exposed read-only.
 */
package plugin.siren.Utils.Sect;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.Land.LandPermissions;

/**
 * <h2>宗門 (Sect)</h2>
 * <p>
 * 一個宗門的資料紀錄，以名字與宗主（Leader）建立。
 * 成員、長老、內門等身分皆以 {@code UUID.toString()} 字串儲存，
 * 並透過 {@link #CODEC} 以逗號／分號分隔的字串持久化。
 * </p>
 */
public class Sect {

    /** 大殿尚未建立時的 {@link #hallVeinTier} 哨兵值。 */
    public static final int NO_HALL_TIER = -1;

    /** 宗門的持久化 Codec；集合類欄位以分隔字串儲存。 */
    public static final BuilderCodec<Sect> CODEC = BuilderCodec.builder(Sect.class, Sect::new)
            .append(new KeyedCodec<>("Name", Codec.STRING),
                    (sect, value) -> sect.name = value, sect -> sect.name).add()
            .append(new KeyedCodec<>("LeaderUuid", Codec.STRING),
                    (sect, value) -> sect.leaderUuid = value, sect -> sect.leaderUuid).add()
            .append(new KeyedCodec<>("Members", Codec.STRING),
                    (sect, value) -> sect.setMembersString(value), sect -> sect.getMembersString()).add()
            .append(new KeyedCodec<>("HallWorld", Codec.STRING),
                    (sect, value) -> sect.hallWorld = value, sect -> sect.hallWorld).add()
            .append(new KeyedCodec<>("HallChunkX", Codec.INTEGER),
                    (sect, value) -> sect.hallChunkX = value, sect -> sect.hallChunkX).add()
            .append(new KeyedCodec<>("HallChunkZ", Codec.INTEGER),
                    (sect, value) -> sect.hallChunkZ = value, sect -> sect.hallChunkZ).add()
            .append(new KeyedCodec<>("HallVeinTier", Codec.INTEGER),
                    (sect, value) -> sect.hallVeinTier = value, sect -> sect.hallVeinTier).add()
            .append(new KeyedCodec<>("Elders", Codec.STRING),
                    (sect, value) -> sect.setDelimited(sect.elderUuids, value),
                    sect -> String.join(",", sect.elderUuids)).add()
            .append(new KeyedCodec<>("Inner", Codec.STRING),
                    (sect, value) -> sect.setDelimited(sect.innerUuids, value),
                    sect -> String.join(",", sect.innerUuids)).add()
            .append(new KeyedCodec<>("JoinPolicy", Codec.STRING),
                    (sect, value) -> sect.joinPolicy = value, sect -> sect.joinPolicy).add()
            .append(new KeyedCodec<>("Motto", Codec.STRING),
                    (sect, value) -> sect.motto = value, sect -> sect.motto).add()
            .append(new KeyedCodec<>("JoinRequests", Codec.STRING),
                    (sect, value) -> sect.setDelimited(sect.joinRequestUuids, value),
                    sect -> String.join(",", sect.joinRequestUuids)).add()
            .append(new KeyedCodec<>("InscribedTechnique", Codec.STRING),
                    (sect, value) -> sect.inscribedTechnique = value, sect -> sect.inscribedTechnique).add()
            .append(new KeyedCodec<>("Banner", Codec.STRING),
                    (sect, value) -> sect.bannerId = value, sect -> sect.bannerId).add()
            .append(new KeyedCodec<>("Dao", Codec.STRING),
                    (sect, value) -> sect.dao = value, sect -> sect.dao).add()
            .append(new KeyedCodec<>("Xp", Codec.FLOAT),
                    (sect, value) -> sect.xp = value, sect -> sect.xp).add()
            .append(new KeyedCodec<>("Level", Codec.INTEGER),
                    (sect, value) -> sect.level = value, sect -> sect.level).add()
            .append(new KeyedCodec<>("Buildings", Codec.STRING),
                    (sect, value) -> sect.setBuildingsString(value), sect -> sect.getBuildingsString()).add()
            .append(new KeyedCodec<>("HallOutsiderAllow", Codec.INTEGER),
                    (sect, value) -> sect.hallOutsiderAllow = value, sect -> sect.hallOutsiderAllow).add()
            .append(new KeyedCodec<>("HallMemberDeny", Codec.INTEGER),
                    (sect, value) -> sect.hallMemberDeny = value, sect -> sect.hallMemberDeny).add()
            .append(new KeyedCodec<>("Trusted", Codec.STRING),
                    (sect, value) -> sect.setDelimited(sect.trustedUuids, value),
                    sect -> String.join(",", sect.trustedUuids)).add()
            .append(new KeyedCodec<>("Abbreviation", Codec.STRING),
                    (sect, value) -> sect.abbreviation = value, sect -> sect.abbreviation).add()
            .append(new KeyedCodec<>("Contribution", Codec.STRING),
                    (sect, value) -> sect.setContributionString(value), sect -> sect.getContributionString()).add()
            .append(new KeyedCodec<>("InscriptionRights", Codec.STRING),
                    (sect, value) -> sect.setDelimited(sect.inscriptionRightUuids, value),
                    sect -> String.join(",", sect.inscriptionRightUuids)).add()
            .append(new KeyedCodec<>("MissionProgress", Codec.STRING),
                    (sect, value) -> sect.setMissionProgressString(value),
                    sect -> sect.getMissionProgressString()).add()
            .append(new KeyedCodec<>("PavilionOffers", Codec.STRING),
                    (sect, value) -> sect.setPavilionOffersString(value),
                    sect -> sect.getPavilionOffersString()).add()
            .build();

    // =========================================================================
    // 欄位
    // =========================================================================

    /** 宗門名稱。 */
    private String name = "";

    /** 宗門縮寫。空字串 = 尚未設定。 */
    private String abbreviation = "";

    /** 宗主的 UUID。{@link #isLeader(UUID)} 的判斷來源。 */
    private String leaderUuid = "";

    /** 宗門大殿所在的世界。空字串表示尚未設立大殿。 */
    private volatile String hallWorld = "";

    /** 宗門大殿所在的區塊 X 坐標（chunk 座標）。 */
    private volatile int hallChunkX;

    /** 宗門大殿所在的區塊 Z 坐標（chunk 座標）。 */
    private volatile int hallChunkZ;

    /** 大殿的靈脈品階。使用 {@link #NO_HALL_TIER} 表示尚未設立大殿。 */
    private volatile int hallVeinTier = NO_HALL_TIER;

    /** 長老的 UUID。 */
    private final Set<String> elderUuids = new CopyOnWriteArraySet<>();

    /** 內門弟子的 UUID。 */
    private final Set<String> innerUuids = new CopyOnWriteArraySet<>();

    // =========================================================================
    // 加入機制（Join Mechanism）
    // =========================================================================

    /** 宗門的加入政策。 */
    public enum JoinPolicy {
        /**
         * INVITE is the initial stored policy and the fallback in fromName for null or unknown
         * names.
         */
        INVITE,
        REQUEST,
        OPEN;

        /** 大小寫不敏感的查詢，未知值回退為 {@link #INVITE}。 */
        public static JoinPolicy fromName(@Nullable String name) {
            // A null name skips the scan and falls through to INVITE.
            if (name != null) {
                for (JoinPolicy p : values()) {
                    // The input is trimmed and compared ignoring case, so a stored " open "
                    // resolves to OPEN; a string matching no constant falls through to INVITE.
                    if (p.name().equalsIgnoreCase(name.trim())) {
                        return p;
                    }
                }
            }
            return INVITE;
        }
    }

    /** 目前的加入政策，以 {@link JoinPolicy} 的原始名稱儲存。 */
    private String joinPolicy = JoinPolicy.INVITE.name();

    /** 宗門格言。 */
    private String motto = "";

    /** 尚未批准的加入請求，以 UUID 字串儲存。 */
    private final Set<String> joinRequestUuids = new CopyOnWriteArraySet<>();

    /** 宗門刻印的招式。空字串 = 尚未刻印。 */
    private String inscribedTechnique = "";

    /** 宗門旗幟的 id。 */
    private String bannerId = "";

    // =========================================================================
    // 宗門之道（Sect DAO）
    // =========================================================================

    /**
     * 宗門之道，以元素名稱儲存。空字串 = 尚未宣道——
     * {@link #getDao()} 會回傳 {@code null}。
     */
    private String dao = "";

    // =========================================================================
    // 宗門資源（Sect Resources）
    // =========================================================================

    /** 每位成員對宗門的貢獻值，鍵為 UUID 字串。 */
    private final Map<String, Integer> contributionByMember = new ConcurrentHashMap<>();

    /** 持有刻印權的成員；使用一次後即移除。 */
    private final Set<String> inscriptionRightUuids = new CopyOnWriteArraySet<>();

    /** 宗門任務進度，以 {@code uuid|missionId} 為鍵（{@link MissionProgress}）。 */
    private final Map<String, MissionProgress> missionProgressByKey = new ConcurrentHashMap<>();

    /** 某成員某任務的進度與冷卻到期時間。 */
    public static final class MissionProgress {
        /**
         * Immutable, so an update is made by storing a new instance through setMissionProgress.
         */
        private final int progress;
        private final long cooldownUntilMillis;

        public MissionProgress(int progress, long cooldownUntilMillis) {
            this.progress = progress;
            this.cooldownUntilMillis = cooldownUntilMillis;
        }

        public int getProgress() {
            return progress;
        }

        public long getCooldownUntilMillis() {
            return cooldownUntilMillis;
        }

        /** {@code nowMillis} 時是否仍在冷卻中。 */
        public boolean isOnCooldown(long nowMillis) {
            // The comparison is strict: when nowMillis equals cooldownUntilMillis the cooldown has
            // already ended, and with cooldownUntilMillis 0 any non-negative nowMillis is off
            // cooldown.
            return nowMillis < cooldownUntilMillis;
        }
    }

    /**
     * CODEC uses this as its factory; fields keep their initial values (empty strings,
     * hallVeinTier NO_HALL_TIER, no members) until the codec setters overwrite them.
     */
    public Sect() {}

    /**
     * 以名字與宗主建立宗門。
     *
     * @param name   宗門名稱
     * @param leader 宗主
     */
    public Sect(String name, UUID leader) {
        this.name = name;
        // Stored in UUID.toString form, the same form every role set uses, so isLeader and rankOf
        // compare strings directly; memberUuids is declared near the end of the class, but all
        // field initializers run before this body, so the add below works.
        this.leaderUuid = leader.toString();
        // 宗主同時也是成員。
        this.memberUuids.add(leaderUuid);
    }

    // =========================================================================
    // 角色存取
    // =========================================================================

    public String getName() {
        return name;
    }

    /** {@code uuid} 是宗主時回傳 {@code true}。 */
    public boolean isLeader(UUID uuid) {
        return leaderUuid.equals(uuid.toString());
    }

    /** 全部成員（含宗主）的 UUID。 */
    public Set<String> getMemberUuids() {
        // Returns the live set, not a copy: edits through it change membership directly and skip
        // removeMember's clearing of roles, contribution, rights and progress.
        return memberUuids;
    }

    public boolean isMember(UUID uuid) {
        return memberUuids.contains(uuid.toString());
    }

    public void addMember(UUID uuid) {
        // Only memberUuids changes, so the new member ranks OUTER until addInner or addElder is
        // called; adding an existing member does nothing because the set ignores repeats.
        memberUuids.add(uuid.toString());
    }

    /** 移除成員，並一併清除其身分、貢獻、刻印權與任務進度。 */
    public void removeMember(UUID uuid) {
        // Each per-member store is keyed by this same string, so one key clears them all; trusted
        // and join-request entries are left as they are, and removing the leader this way leaves
        // leaderUuid unchanged, so rankOf still reports PATRIARCH.
        String key = uuid.toString();
        memberUuids.remove(key);
        innerUuids.remove(key);
        elderUuids.remove(key);
        contributionByMember.remove(key);
        inscriptionRightUuids.remove(key);
        // Mission entries are keyed uuid|missionId rather than by the UUID alone, so they need the
        // prefix scan in clearMissionProgress.
        clearMissionProgress(uuid);
    }

    /** 宗門內的階級。 */
    public enum Rank {
        OUTER("server.customUI.sect.roleOuter"),
        INNER("server.customUI.sect.roleInner"),
        ELDER("server.customUI.sect.roleElder"),
        PATRIARCH("server.customUI.sect.roleLeader");

        /**
         * Used only for display; lookup in fromName goes by constant name, not by this key.
         */
        private final String translationKey;

        Rank(String translationKey) {
            this.translationKey = translationKey;
        }

        /** 顯示此階級用的翻譯鍵。 */
        public String getTranslationKey() {
            return translationKey;
        }

        /** 不區分大小寫查詢；未知值回退為 {@link #OUTER}。 */
        @Nonnull
        public static Rank fromName(@Nullable String name) {
            if (name != null) {
                for (Rank r : values()) {
                    // Same rule as JoinPolicy.fromName: trimmed, case-insensitive, with OUTER for
                    // null or unknown input.
                    if (r.name().equalsIgnoreCase(name.trim())) {
                        return r;
                    }
                }
            }
            return OUTER;
        }
    }

    /** 該成員在宗門中的階級。 */
    @Nonnull
    public Rank rankOf(UUID uuid) {
        // Delegates with UUID.toString so both overloads check the same stored strings.
        return rankOf(uuid.toString());
    }

    /** 宗主 → PATRIARCH，長老 → ELDER，內門 → INNER，其餘 → OUTER。 */
    @Nonnull
    public Rank rankOf(String uuidStr) {
        // Checked first, so a leader who also sits in elderUuids or innerUuids still ranks
        // PATRIARCH; likewise a UUID in both the elder and inner sets returns ELDER at the next
        // test.
        if (leaderUuid.equals(uuidStr)) {
            return Rank.PATRIARCH;
        }
        if (elderUuids.contains(uuidStr)) {
            return Rank.ELDER;
        }
        if (innerUuids.contains(uuidStr)) {
            return Rank.INNER;
        }
        // Anything not matched is OUTER, including UUIDs that are not members, since memberUuids
        // is not consulted here.
        return Rank.OUTER;
    }

    public boolean isInner(UUID uuid) {
        // Only innerUuids is checked, so this is false for elders and the leader unless they were
        // also added as inner.
        return innerUuids.contains(uuid.toString());
    }

    public Set<String> getInnerUuids() {
        return innerUuids;
    }

    public void addInner(UUID uuid) {
        innerUuids.add(uuid.toString());
    }

    public void removeInner(UUID uuid) {
        innerUuids.remove(uuid.toString());
    }

    // =========================================================================
    // 宗門大殿（Sect Hall）
    // =========================================================================

    /** 已設立大殿（有靈脈品階且有世界）時回傳 {@code true}。 */
    public boolean hasHall() {
        // Both parts are required: with tier NO_HALL_TIER, or with an empty world, there is no
        // hall even if chunk coordinates are set.
        return hallVeinTier != NO_HALL_TIER && !hallWorld.isEmpty();
    }

    public String getHallWorld() {
        return hallWorld;
    }

    public int getHallChunkX() {
        return hallChunkX;
    }

    public int getHallChunkZ() {
        return hallChunkZ;
    }

    public int getHallVeinTier() {
        return hallVeinTier;
    }

    /** 設定大殿的世界、區塊坐標與靈脈品階。 */
    public void setHall(String world, int chunkX, int chunkZ, int veinTier) {
        // Four separate volatile writes, with veinTier stored as given; passing NO_HALL_TIER or an
        // empty world makes hasHall false afterwards.
        this.hallWorld = world;
        this.hallChunkX = chunkX;
        this.hallChunkZ = chunkZ;
        this.hallVeinTier = veinTier;
    }

    /** 設定宗門名稱。 */
    public void setName(String name) {
        this.name = name;
    }

    // =========================================================================
    // 宗門縮寫（Abbreviation）
    // =========================================================================

    /** 宗門縮寫；{@code null} 視為空字串。 */
    @Nonnull
    public String getAbbreviation() {
        // The codec setter assigns abbreviation directly rather than through setAbbreviation, so
        // this read still guards against null.
        return abbreviation == null ? "" : abbreviation;
    }

    /** 設定縮寫；{@code null} → 空字串。 */
    public void setAbbreviation(@Nullable String abbreviation) {
        this.abbreviation = abbreviation == null ? "" : abbreviation;
    }

    public boolean hasAbbreviation() {
        // Goes through getAbbreviation, so a null field also counts as having no abbreviation.
        return !getAbbreviation().isEmpty();
    }

    // =========================================================================
    // 長老（Elders）
    // =========================================================================

    public boolean isElder(UUID uuid) {
        return elderUuids.contains(uuid.toString());
    }

    /** 宗主或長老可管理宗門。 */
    public boolean canManage(UUID uuid) {
        // Only leader or elder; inner disciples and trusted players do not qualify.
        return isLeader(uuid) || isElder(uuid);
    }

    public Set<String> getElderUuids() {
        return elderUuids;
    }

    public void addElder(UUID uuid) {
        elderUuids.add(uuid.toString());
    }

    public void removeElder(UUID uuid) {
        elderUuids.remove(uuid.toString());
    }

    // =========================================================================
    // 加入政策與格言
    // =========================================================================

    public JoinPolicy getJoinPolicy() {
        // Parsed from the stored name on every call, so a codec-loaded value in any case or with
        // spaces still resolves, and an unrecognised one reads as INVITE.
        return JoinPolicy.fromName(joinPolicy);
    }

    public void setJoinPolicy(JoinPolicy policy) {
        // Stores the constant name, the same text CODEC writes under JoinPolicy.
        this.joinPolicy = policy.name();
    }

    public String getMotto() {
        return motto;
    }

    /** 設定格言；{@code null} → 空字串。 */
    public void setMotto(String motto) {
        this.motto = motto == null ? "" : motto;
    }

    public String getBannerId() {
        return bannerId;
    }

    /** 設定旗幟；{@code null} → 空字串。 */
    public void setBannerId(String bannerId) {
        this.bannerId = bannerId == null ? "" : bannerId;
    }

    public String getInscribedTechnique() {
        return inscribedTechnique;
    }

    /** 設定刻印招式；{@code null} → 空字串。 */
    public void setInscribedTechnique(String techniqueId) {
        this.inscribedTechnique = techniqueId == null ? "" : techniqueId;
    }

    public boolean hasInscription() {
        // Calls isEmpty on the field directly, unlike getAbbreviation, which guards for null.
        return !inscribedTechnique.isEmpty();
    }

    // =========================================================================
    // 加入請求（Join Requests）
    // =========================================================================

    public Set<String> getJoinRequestUuids() {
        return joinRequestUuids;
    }

    public boolean hasJoinRequest(UUID uuid) {
        // Requests are separate from membership: addMember does not remove a request, so clearing
        // it is a separate call to removeJoinRequest.
        return joinRequestUuids.contains(uuid.toString());
    }

    public void addJoinRequest(UUID uuid) {
        joinRequestUuids.add(uuid.toString());
    }

    public void removeJoinRequest(UUID uuid) {
        joinRequestUuids.remove(uuid.toString());
    }

    // =========================================================================
    // 宗門之道（Sect DAO）
    // =========================================================================

    /** 宗門之道的 {@link DaoElement}，尚未宣道時為 {@code null}。 */
    @Nullable
    public DaoElement getDao() {
        // A null or blank stored name yields null without calling DaoElement.fromName; any other
        // string is handed to it as is.
        return dao != null && !dao.isBlank() ? DaoElement.fromName(dao) : null;
    }

    /** 設定宗門之道；{@code null} 表示清除。 */
    public void setDao(@Nullable DaoElement element) {
        // Stores the constant name, the string getDao later parses back.
        this.dao = element == null ? "" : element.name();
    }

    public boolean hasDao() {
        // Defined through getDao, so the result depends on what DaoElement.fromName returns for
        // the stored name.
        return getDao() != null;
    }

    /** 宗門累積的經驗。 */
    private float xp;
    /** 宗門等級，不小於 0。 */
    private int level;

    public float getXp() {
        return xp;
    }

    /** 增加經驗；非正數會被忽略。 */
    public void addXp(float xp) {
        // The strict test drops zero, negatives and NaN (NaN > 0 is false), so xp never decreases
        // through this method.
        if (xp > 0) {
            this.xp += xp;
        }
    }

    public int getLevel() {
        return level;
    }

    /** 設定等級，負數會被夾到 0。 */
    public void setLevel(int level) {
        // Example: setLevel(-3) stores 0 and setLevel(5) stores 5; the codec writes level directly
        // and does not pass through this clamp.
        this.level = Math.max(0, level);
    }

    // =========================================================================
    // 宗門建築（Buildings）
    // =========================================================================

    /** 宗門的建築。 */
    private final List<SectBuilding> buildings = new CopyOnWriteArrayList<>();

    @Nonnull
    public List<SectBuilding> getBuildings() {
        // Live copy-on-write list: edits through it take effect at once, and iterating it never
        // throws ConcurrentModificationException.
        return buildings;
    }

    /** 位於指定世界與區塊的建築；沒有則回傳 {@code null}。 */
    @Nullable
    public SectBuilding getBuildingAt(@Nullable String world, int chunkX, int chunkZ) {
        // Linear scan in list order that returns the first building whose isAt matches; a null
        // world is passed to isAt unchanged.
        for (SectBuilding b : buildings) {
            if (b.isAt(world, chunkX, chunkZ)) {
                return b;
            }
        }
        return null;
    }

    // =========================================================================
    // 宗門大殿權限
    // =========================================================================

    /** 外人在大殿被允許的權限位元。 */
    private int hallOutsiderAllow;

    /** 成員在大殿被撤回的權限，以 {@code ALL & ~allow} 的撤回位元儲存。 */
    private int hallMemberDeny;

    @Nonnull
    public LandPermissions getHallOutsiderPermissions() {
        // Outsider bits are stored as an allow mask, so the default of 0 grants outsiders nothing.
        return LandPermissions.of(hallOutsiderAllow);
    }

    public void setHallOutsiderPermissions(@Nonnull LandPermissions perms) {
        // Stored exactly as mask() returns it; CODEC persists this int under HallOutsiderAllow.
        this.hallOutsiderAllow = perms.mask();
    }

    @Nonnull
    public LandPermissions getHallMemberPermissions() {
        // Inverts the stored deny mask, so the default deny of 0 becomes ~0, passing every bit set
        // until something is revoked.
        return LandPermissions.of(~this.hallMemberDeny);
    }

    public void setHallMemberPermissions(@Nonnull LandPermissions perms) {
        // Stores the bits of ALL that perms lacks. Example with a three-bit ALL of 0b111: perms
        // 0b101 stores deny 0b010, and reading back passes ~0b010, which has every bit set except
        // 0b010.
        this.hallMemberDeny = LandPermissions.ALL.mask() & ~perms.mask();
    }

    // =========================================================================
    // 受信任者（Trusted）
    // =========================================================================

    /** 受信任者的 UUID。 */
    private final Set<String> trustedUuids = new CopyOnWriteArraySet<>();

    @Nonnull
    public Set<String> getTrustedUuids() {
        return trustedUuids;
    }

    public boolean isTrusted(UUID uuid) {
        return trustedUuids.contains(uuid.toString());
    }

    public void addTrusted(UUID uuid) {
        trustedUuids.add(uuid.toString());
    }

    public void removeTrusted(UUID uuid) {
        trustedUuids.remove(uuid.toString());
    }

    // =========================================================================
    // 貢獻值（Contribution）
    // =========================================================================

    /** {@code uuid} 的貢獻值（無則 0）。 */
    public int getContribution(@Nonnull UUID uuid) {
        // A missing key means 0, and spendContribution removes entries that reach zero, so absent
        // and zero read the same.
        Integer c = contributionByMember.get(uuid.toString());
        return c == null ? 0 : c;
    }

    /** 為 {@code uuid} 增加 {@code amount} 貢獻值；非正數會被忽略。 */
    public void addContribution(@Nonnull UUID uuid, int amount) {
        // Zero and negative amounts return early; merge inserts amount for a new key or adds it to
        // the existing total with plain int addition, which has no upper cap.
        if (amount <= 0) {
            return;
        }
        contributionByMember.merge(uuid.toString(), amount, Integer::sum);
    }

    /** 扣除 {@code uuid} 的 {@code amount} 貢獻值；餘額不足時不變並回傳 {@code false}。 */
    public boolean spendContribution(@Nonnull UUID uuid, int amount) {
        // A non-positive amount reports success without touching the map, so this method can never
        // raise a balance.
        if (amount <= 0) {
            return true;
        }
        // A one-element array, because the compute lambda cannot assign a local; ConcurrentHashMap
        // runs compute atomically per key, so the check and the deduction cannot interleave with
        // another update to the same member.
        final boolean[] spent = {false};
        contributionByMember.compute(uuid.toString(), (k, cur) -> {
            int current = cur == null ? 0 : cur;
            // 餘額不足：保持原值。
            if (current < amount) {
                // Returning cur, which may be null, leaves the map unchanged, including leaving a
                // member with no entry absent.
                return cur;
            }
            spent[0] = true;
            // Example: balance 10, spend 4 leaves 6 and returns true; spend 10 returns null, which
            // compute treats as removal, and returns true; spend 11 keeps 10 and returns false.
            int next = current - amount;
            // 餘額歸零時移除該筆。
            return next == 0 ? null : next;
        });
        return spent[0];
    }

    /** 唯讀的貢獻值表（{@code uuid → total}）。 */
    @Nonnull
    public Map<String, Integer> getContributionByMember() {
        // An unmodifiable view, not a snapshot: later contribution changes show through it, but
        // callers cannot write to it.
        return Collections.unmodifiableMap(contributionByMember);
    }

    // =========================================================================
    // 刻印權（Inscription Rights）
    // =========================================================================

    public boolean hasInscriptionRight(@Nonnull UUID uuid) {
        return inscriptionRightUuids.contains(uuid.toString());
    }

    public void grantInscriptionRight(@Nonnull UUID uuid) {
        // Repeated grants collapse to one right because the set ignores duplicates, so a single
        // consume removes it however many times it was granted.
        inscriptionRightUuids.add(uuid.toString());
    }

    /** 使用 {@code uuid} 的刻印權；原本持有時回傳 {@code true}。 */
    public boolean consumeInscriptionRight(@Nonnull UUID uuid) {
        // Set.remove reports whether the element was present, so checking and using the right is
        // one step; a second call returns false.
        return inscriptionRightUuids.remove(uuid.toString());
    }

    // =========================================================================
    // 任務進度（Mission Progress）
    // =========================================================================

    /** {@code uuid} 在 {@code missionId} 的進度（沒有紀錄則為 0）。 */
    @Nonnull
    public MissionProgress getMissionProgress(@Nonnull UUID uuid, @Nonnull String missionId) {
        MissionProgress p = missionProgressByKey.get(progressKey(uuid, missionId));
        // A missing entry yields a new zero record that is not stored, so reading never adds keys
        // to the map.
        return p == null ? new MissionProgress(0, 0L) : p;
    }

    public void setMissionProgress(@Nonnull UUID uuid, @Nonnull String missionId,
                                   int progress, long cooldownUntilMillis) {
        // Overwrites any earlier record for this member and mission; a record with progress 0 and
        // cooldown 0 stays in memory but is not saved, so it is gone after a reload.
        missionProgressByKey.put(progressKey(uuid, missionId),
                new MissionProgress(progress, cooldownUntilMillis));
    }

    /** 進度表的鍵：{@code uuid|missionId}。 */
    @Nonnull
    private static String progressKey(@Nonnull UUID uuid, @Nonnull String missionId) {
        // UUID.toString contains only hex digits and hyphens, so the first '|' in a key always
        // splits the member from the mission id.
        return uuid + "|" + missionId;
    }

    /** 清除該 UUID 的所有任務進度。 */
    private void clearMissionProgress(@Nonnull UUID uuid) {
        // The trailing '|' in the prefix limits the match to keys for exactly this UUID.
        final String prefix = uuid + "|";
        missionProgressByKey.keySet().removeIf(k -> k.startsWith(prefix));
    }

    // =========================================================================
    // 宗門商閣（Pavilion）
    // =========================================================================

    /** 宗門商閣的商品。 */
    private final List<PavilionOffer> pavilionOffers = new CopyOnWriteArrayList<>();

    @Nonnull
    public List<PavilionOffer> getPavilionOffers() {
        return pavilionOffers;
    }

    /** 依 id（不分大小寫）查找商品；找不到則回傳 {@code null}。 */
    @Nullable
    public PavilionOffer getPavilionOffer(@Nullable String id) {
        // A null id returns early instead of reaching equalsIgnoreCase.
        if (id == null) {
            return null;
        }
        for (PavilionOffer o : pavilionOffers) {
            // The first match in list order wins; putPavilionOffer keeps at most one offer per id
            // ignoring case.
            if (o.getId().equalsIgnoreCase(id)) {
                return o;
            }
        }
        return null;
    }

    /** 新增商品；同 id 的舊商品會先被移除。 */
    public void putPavilionOffer(@Nonnull PavilionOffer offer) {
        // Removing first keeps ids unique regardless of case; the new offer is appended, so
        // replacing an offer moves it to the end of the list.
        pavilionOffers.removeIf(o -> o.getId().equalsIgnoreCase(offer.getId()));
        pavilionOffers.add(offer);
    }

    /** 移除指定 id 的商品；有移除時回傳 {@code true}。 */
    public boolean removePavilionOffer(@Nullable String id) {
        // Short-circuits on null; removeIf returns true if at least one offer was removed.
        return id != null && pavilionOffers.removeIf(o -> o.getId().equalsIgnoreCase(id));
    }

    // =========================================================================
    // 持久化
    // =========================================================================

    /** 建築以 {@code ;} 分隔編碼。 */
    private String getBuildingsString() {
        // Joins each building's encode() output with ';', writing a separator only between items;
        // an empty list gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (SectBuilding b : buildings) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(b.encode());
        }
        return sb.toString();
    }

    private void setBuildingsString(@Nullable String value) {
        // Cleared before parsing so a load replaces the list; null or blank input leaves it empty,
        // and a segment whose decode returns null is dropped without stopping the rest.
        buildings.clear();
        if (value == null || value.isBlank()) {
            return;
        }
        for (String seg : value.split(";")) {
            SectBuilding b = SectBuilding.decode(seg);
            if (b != null) {
                buildings.add(b);
            }
        }
    }

    /** 貢獻值以 {@code uuid:amount} 逗號分隔儲存；值為 0 的略過。 */
    private String getContributionString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Integer> e : contributionByMember.entrySet()) {
            // Zero balances are not written; ConcurrentHashMap cannot hold null values, so the
            // null test never fires. Example: {a→5, b→0} writes a:5.
            if (e.getValue() == null || e.getValue() == 0) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(e.getKey()).append(':').append(e.getValue());
        }
        return sb.toString();
    }

    private void setContributionString(@Nullable String value) {
        contributionByMember.clear();
        if (value == null || value.isBlank()) {
            return;
        }
        for (String seg : value.split(",")) {
            // lastIndexOf lets the key contain ':' and reads only the text after the last one as
            // the amount; sep > 0 rejects segments that start with ':' or have none. Example:
            // abc:12 stores abc → 12, while abc:x is dropped by the catch.
            int sep = seg.lastIndexOf(':');
            if (sep > 0) {
                try {
                    contributionByMember.put(seg.substring(0, sep).trim(),
                            Integer.parseInt(seg.substring(sep + 1).trim()));
                } catch (NumberFormatException e) {
                    // 無法解析的項目略過。
                }
            }
        }
    }

    /** 任務進度以 {@code uuid:missionId:progress:cooldown} 分號分隔儲存；空紀錄略過。 */
    private String getMissionProgressString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, MissionProgress> e : missionProgressByKey.entrySet()) {
            String key = e.getKey();
            // Keys are split at the first '|' into member and mission id; a key with no '|', or
            // one starting with it, is left out of the saved text.
            int sep = key.indexOf('|');
            if (sep <= 0) {
                continue;
            }
            MissionProgress p = e.getValue();
            // A record with no progress and no cooldown is not written, so it reads back as the
            // default zero record.
            if (p.getProgress() <= 0 && p.getCooldownUntilMillis() <= 0L) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(';');
            }
            // Example: key U|m1 with progress 3 and cooldown 500 writes U:m1:3:500.
            sb.append(key, 0, sep).append(':')
                    .append(key, sep + 1, key.length()).append(':')
                    .append(p.getProgress()).append(':').append(p.getCooldownUntilMillis());
        }
        return sb.toString();
    }

    private void setMissionProgressString(@Nullable String value) {
        // Cleared first so a load replaces all progress; null or blank input leaves none.
        missionProgressByKey.clear();
        if (value == null || value.isBlank()) {
            return;
        }
        for (String row : value.split(";")) {
            String[] parts = row.split(":");
            // A row must split on ':' into exactly four parts; a mission id containing ':' yields
            // more parts and that row is skipped, as are rows whose numbers fail to parse.
            if (parts.length == 4) {
                try {
                    // Rebuilds the key in the uuid|missionId form that progressKey produces, so
                    // getMissionProgress finds loaded rows.
                    String key = parts[0].trim() + "|" + parts[1].trim();
                    missionProgressByKey.put(key, new MissionProgress(
                            Integer.parseInt(parts[2].trim()), Long.parseLong(parts[3].trim())));
                } catch (NumberFormatException e) {
                    // 無法解析的項目略過。
                }
            }
        }
    }

    /** 商閣商品以 {@code ;} 分隔編碼。 */
    private String getPavilionOffersString() {
        // Same ';'-joined layout as buildings, built from each offer's encode().
        StringBuilder sb = new StringBuilder();
        for (PavilionOffer o : pavilionOffers) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(o.encode());
        }
        return sb.toString();
    }

    private void setPavilionOffersString(@Nullable String value) {
        // Replaces the list on load; offers whose decode returns null are dropped and the rest are
        // kept in order, without the id de-duplication that putPavilionOffer applies.
        pavilionOffers.clear();
        if (value == null || value.isBlank()) {
            return;
        }
        for (String seg : value.split(";")) {
            PavilionOffer o = PavilionOffer.decode(seg);
            if (o != null) {
                pavilionOffers.add(o);
            }
        }
    }

    private String getMembersString() {
        // Written in insertion order, which CopyOnWriteArraySet preserves, and read back by
        // setDelimited.
        return String.join(",", memberUuids);
    }

    private void setMembersString(@Nullable String value) {
        // Shares setDelimited with the elder, inner, request, trusted and inscription-right sets,
        // so all of them use the same comma format.
        setDelimited(memberUuids, value);
    }

    /** 全部成員（含宗主）的 UUID。 */
    private final Set<String> memberUuids = new CopyOnWriteArraySet<>();

    /** 以逗號分隔的字串覆寫集合內容；空白項目略過。 */
    private void setDelimited(Set<String> target, @Nullable String value) {
        // Clears before filling so a load replaces the set; segments are trimmed and empty ones
        // skipped, so "a, ,b," yields {a, b}.
        target.clear();
        if (value == null || value.isBlank()) {
            return;
        }
        for (String seg : value.split(",")) {
            String key = seg.trim();
            if (!key.isEmpty()) {
                target.add(key);
            }
        }
    }

    public String getLeaderUuid() {
        return leaderUuid;
    }

    public void setLeaderUuid(String leaderUuid) {
        // Replaces only the leader string: the new leader is not added to memberUuids and the old
        // one is not removed, so membership changes are separate calls.
        this.leaderUuid = leaderUuid;
    }

}
