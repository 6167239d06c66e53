package plugin.siren.Utils.Beast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.BeastSpecies;

/**
 * The tameable species, read from the beast config's Beast-Species list and keyed by their wild NPC
 * role id (case-insensitive). The index is rebuilt whenever the config holds a different list.
 */
public final class BeastRegistry {

    private static BeastSpecies[] indexedFrom;
    private static Map<String, BeastSpecies> byRoleId = Map.of();
    private static List<BeastSpecies> all = List.of();

    private BeastRegistry() {
    }

    private static synchronized void refresh() {
        BeastSpecies[] current = Cultivation.getBeastConfig().get().getBeastSpecies();
        if (current == indexedFrom) {
            return;
        }
        Map<String, BeastSpecies> map = new LinkedHashMap<>();
        if (current != null) {
            for (BeastSpecies species : current) {
                if (species == null || species.getRoleId() == null || species.getRoleId().isBlank()) continue;
                map.putIfAbsent(species.getRoleId().trim().toLowerCase(Locale.ROOT), species);
            }
        }
        byRoleId = map;
        all = Collections.unmodifiableList(new ArrayList<>(map.values()));
        indexedFrom = current;
    }

    /** The species of this wild role id, or null for a blank or unknown id. */
    @Nullable
    public static synchronized BeastSpecies get(@Nullable String roleId) {
        if (roleId == null || roleId.isBlank()) return null;
        refresh();
        return byRoleId.get(roleId.trim().toLowerCase(Locale.ROOT));
    }

    /** Every configured species, in config order. */
    @Nonnull
    public static synchronized List<BeastSpecies> all() {
        refresh();
        return all;
    }

    /** Whether creatures of this NPC role can be tamed, i.e. the role is a configured species. */
    public static boolean isTameable(@Nullable String roleId) {
        return get(roleId) != null;
    }

    /**
     * Rolls the species an egg hatches into for a cultivator of this realm: weighted by EggWeight among
     * the species with a positive weight whose MinRealm the realm meets; null when none is eligible.
     */
    @Nullable
    public static BeastSpecies rollEgg(int realmOrdinal) {
        List<BeastSpecies> eligible = new ArrayList<>();
        float total = 0f;
        for (BeastSpecies species : all()) {
            if (species.getEggWeight() > 0f && species.getMinRealm() <= realmOrdinal) {
                eligible.add(species);
                total += species.getEggWeight();
            }
        }
        if (eligible.isEmpty() || total <= 0f) return null;
        float roll = ThreadLocalRandom.current().nextFloat() * total;
        for (BeastSpecies species : eligible) {
            roll -= species.getEggWeight();
            if (roll <= 0f) return species;
        }
        return eligible.get(eligible.size() - 1);
    }
}
