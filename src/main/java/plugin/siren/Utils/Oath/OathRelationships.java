/*
 * Reports whether a master-disciple bond or a marriage between two players is also backed by an
 * active oath, combining MasterDiscipleManager and MarriageCompat checks with OathManager lookups.
 */
package plugin.siren.Utils.Oath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;

import plugin.siren.Compatibility.Marriage.MarriageCompat;
import plugin.siren.Cultivation;
import plugin.siren.Utils.MasterDisciple.MasterDiscipleManager;

public final class OathRelationships {

    private OathRelationships() {
    }

    /**
     * Needs both a bond and an active MASTER_TEACH oath; when there is no bond, the oath lookup is
     * skipped.
     */
    public static boolean isMasterDiscipleOathBacked(@Nonnull UUID a, @Nonnull UUID b) {
        return MasterDiscipleManager.isBonded(a, b)
            && OathManager.findActiveOath(a, b, OathType.MASTER_TEACH) != null;
    }

    /**
     * Any active oath of a's that names b counts, whatever its type; the list is empty when the
     * marriage feature is off or the two are not partners.
     */
    @Nonnull
    public static List<Oath> getOathsBackingMarriage(@Nonnull UUID a, @Nonnull UUID b) {
        if (!Cultivation.ifMarriage() || !MarriageCompat.arePartners(a, b)) {
            return Collections.emptyList();
        }
        List<Oath> mine = OathManager.getActiveOaths(a);
        if (mine.isEmpty()) {
            return Collections.emptyList();
        }
        List<Oath> shared = new ArrayList<>();
        for (Oath oath : mine) {
            if (oath.isParty(b)) {
                shared.add(oath);
            }
        }
        return shared;
    }

    public static boolean isMarriageOathBacked(@Nonnull UUID a, @Nonnull UUID b) {
        return !getOathsBackingMarriage(a, b).isEmpty();
    }
}
