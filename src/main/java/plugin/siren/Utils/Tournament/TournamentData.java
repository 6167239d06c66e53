/*
 * Bundles all persisted tournament state into one codec-backed record: the ongoing sect
 * tournaments, the cooldowns and a champions string. Each array is encoded by wrapping its element
 * type's own codec, so a SectTournament round-trips through the codec defined in its class.
 */
package plugin.siren.Utils.Tournament;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

/**
 * Everything the tournament manager persists: ongoing tournaments,
 * cooldowns and the champions string.
 */
public class TournamentData {

    public static final BuilderCodec<TournamentData> CODEC = BuilderCodec.builder(TournamentData.class, TournamentData::new)
            .append(new KeyedCodec<>("Tournaments", ArrayCodec.ofBuilderCodec(SectTournament.CODEC, SectTournament[]::new)),
                    (d, v) -> d.Tournaments = v, d -> d.Tournaments).add()
            .append(new KeyedCodec<>("Cooldowns", ArrayCodec.ofBuilderCodec(TournamentCooldown.CODEC, TournamentCooldown[]::new)),
                    (d, v) -> d.Cooldowns = v, d -> d.Cooldowns).add()
            .append(new KeyedCodec<>("Champions", Codec.STRING),
                    (d, v) -> d.Champions = v, d -> d.Champions).add()
            .build();

    private SectTournament[] Tournaments = new SectTournament[0];
    private TournamentCooldown[] Cooldowns = new TournamentCooldown[0];
    /**
     * These defaults give a fresh instance empty arrays and an empty string rather than nulls.
     */
    private String Champions = "";

    /**
     * Returns the stored array itself, so writes to its elements change this record.
     */
    public SectTournament[] getTournaments() { return Tournaments; }

    public void setTournaments(SectTournament[] tournaments) { Tournaments = tournaments; }

    public TournamentCooldown[] getCooldowns() { return Cooldowns; }

    public void setCooldowns(TournamentCooldown[] cooldowns) { Cooldowns = cooldowns; }

    /**
     * The codec's setter assigns the field directly, without the null guard in setChampions, so
     * the getter also falls back to "".
     */
    public String getChampions() { return Champions == null ? "" : Champions; }

    public void setChampions(String champions) { Champions = champions == null ? "" : champions; }
}
