/*
 * Holds the shape of the profiles data file: one list of per-player records, each with its active
 * profile name, its saved profiles and any test backup. The nested builder codecs read and write
 * all of it. ProfileManager fills its in-memory map from getPlayers at init and replaces the whole
 * array through setPlayers before each save. A non-empty test backup is what marks a test as
 * running.
 */
package plugin.siren.Utils;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

/**
 * Persistent cultivation profiles of every player: the saved profiles (a name and a snapshot of
 * the player's progression), which one is active, and a running test profile's backup of the
 * real state with the time it runs out.
 */
public class ProfilesData {

    /**
     * Nests PlayerProfiles.CODEC inside an array codec, so the whole file is one object holding a
     * "Players" list.
     */
    public static final BuilderCodec<ProfilesData> CODEC = BuilderCodec.builder(ProfilesData.class, ProfilesData::new)
        .append(new KeyedCodec<>("Players", ArrayCodec.ofBuilderCodec(PlayerProfiles.CODEC, PlayerProfiles[]::new)),
            (d, v) -> d.Players = v, d -> d.Players).add()
        .build();

    private PlayerProfiles[] Players = new PlayerProfiles[0];

    public PlayerProfiles[] getPlayers() { return Players; }
    public void setPlayers(PlayerProfiles[] v) { this.Players = v; }

    /** One player's profiles. */
    public static final class PlayerProfiles {

        /**
         * The uuid is kept as text, and ProfileManager.init skips any record whose text does not
         * parse as a UUID.
         */
        public static final BuilderCodec<PlayerProfiles> CODEC = BuilderCodec.builder(PlayerProfiles.class, PlayerProfiles::new)
            .append(new KeyedCodec<>("Uuid", Codec.STRING),
                (d, v) -> d.uuid = v, d -> d.uuid).add()
            .append(new KeyedCodec<>("Active", Codec.STRING),
                (d, v) -> d.active = v, d -> d.active).add()
            .append(new KeyedCodec<>("Profiles", ArrayCodec.ofBuilderCodec(Profile.CODEC, Profile[]::new)),
                (d, v) -> d.profiles = v, d -> d.profiles).add()
            // The real state saved when a test profile started; empty while no test runs.
            .append(new KeyedCodec<>("TestBackup", Codec.STRING),
                (d, v) -> d.testBackup = v, d -> d.testBackup).add()
            // Epoch millis.
            .append(new KeyedCodec<>("TestExpiresAtMillis", Codec.LONG),
                (d, v) -> d.testExpiresAtMillis = v, d -> d.testExpiresAtMillis).add()
            .build();

        private String uuid = "";
        /**
         * ProfileManager.getActive reads an empty value as the default profile name "Main".
         */
        private String active = "";
        private Profile[] profiles = new Profile[0];
        private String testBackup = "";
        /**
         * This only has meaning while hasTest is true; ending a test resets it to 0 together with
         * an empty backup.
         */
        private long testExpiresAtMillis;

        public PlayerProfiles() {}

        /**
         * ProfileManager.profilesOf uses this for a player's first record: no saved profiles yet
         * and the given active name.
         */
        public PlayerProfiles(String uuid, String active) {
            this.uuid = uuid;
            this.active = active;
        }

        public String getUuid() { return uuid; }
        public String getActive() { return active; }
        public void setActive(String v) { this.active = v; }
        /**
         * ProfileManager never edits this array in place: it copies it into a list, changes the
         * list, and passes a new array to setProfiles.
         */
        public Profile[] getProfiles() { return profiles; }
        public void setProfiles(Profile[] v) { this.profiles = v; }
        public String getTestBackup() { return testBackup; }
        public long getTestExpiresAtMillis() { return testExpiresAtMillis; }

        /**
         * The expiry time alone does not count as a test, so setTest("", 0L) is enough to end one.
         */
        public boolean hasTest() { return testBackup != null && !testBackup.isEmpty(); }

        /**
         * A null backup is stored as empty, so hasTest stays false and the field never holds null.
         */
        public void setTest(String backup, long expiresAtMillis) {
            this.testBackup = backup == null ? "" : backup;
            this.testExpiresAtMillis = expiresAtMillis;
        }
    }

    /** A saved profile: its name and the progression snapshot (JSON, one entry per component). */
    public static final class Profile {

        public static final BuilderCodec<Profile> CODEC = BuilderCodec.builder(Profile.class, Profile::new)
            .append(new KeyedCodec<>("Name", Codec.STRING),
                (d, v) -> d.name = v, d -> d.name).add()
            .append(new KeyedCodec<>("Snapshot", Codec.STRING),
                (d, v) -> d.snapshot = v, d -> d.snapshot).add()
            .build();

        private String name = "";
        private String snapshot = "";

        public Profile() {}

        /**
         * The snapshot is the JSON object text from ProfileManager.snapshot, with one entry per
         * component keyed by its part id, such as "Cultivation".
         */
        public Profile(String name, String snapshot) {
            this.name = name;
            this.snapshot = snapshot;
        }

        public String getName() { return name; }
        public String getSnapshot() { return snapshot; }
        /**
         * ProfileManager.put calls this when a profile with the same name, compared ignoring case,
         * already exists.
         */
        public void setSnapshot(String v) { this.snapshot = v; }
    }
}
