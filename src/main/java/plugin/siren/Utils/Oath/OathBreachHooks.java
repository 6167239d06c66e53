/*
 * Turns sect-leave, duel-end, duel-payout and attack events into oath breaches through
 * OathManager. init registers the three event listeners, while onPlayerAttack is public and is
 * called directly by the code that reports attacks. Each handler first checks that oaths and the
 * relevant oath type are enabled. It then looks up the matching active oath or oaths and passes
 * each to OathManager.breach along with the party held responsible.
 */
package plugin.siren.Utils.Oath;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;

import plugin.siren.API.DuelEvents;
import plugin.siren.API.SectEvents;

public final class OathBreachHooks {

    private OathBreachHooks() {
    }

    public static void init() {
        SectEvents.onSectLeave(OathBreachHooks::onSectLeave);

        DuelEvents.onDuelEnd(OathBreachHooks::onDuelEnd);

        DuelEvents.onDuelPayout(OathBreachHooks::onDuelPayout);
    }

    private static void onSectLeave(@Nonnull SectEvents.SectLeaveEvent event) {
        // Only a voluntary leave counts; any other LeaveReason returns here without a breach.
        if (event.reason() != SectEvents.LeaveReason.LEFT) {
            return;
        }
        if (!OathManager.isEnabled() || !OathManager.isTypeEnabled(OathType.SECT_LOYALTY)) {
            return;
        }

        UUID player = event.player();
        List<Oath> mine = OathManager.getActiveOaths(player);
        if (mine.isEmpty()) {
            return;
        }

        String leftSectName = event.sect().getName();
        for (Oath oath : mine) {
            if (oath.getType() != OathType.SECT_LOYALTY) {
                continue;
            }
            // Only partyA is bound by a sect loyalty oath here, and the stored sect id is compared
            // with the sect's name, ignoring case.
            if (!player.toString().equalsIgnoreCase(oath.getPartyAUuidString())) {
                continue;
            }
            if (!oath.getSectId().equalsIgnoreCase(leftSectName)) {
                continue;
            }
            OathManager.breach(oath, player);
        }
    }

    private static void onDuelEnd(@Nonnull DuelEvents.DuelEndEvent event) {
        // Only duels that end in death are handled here; payouts arrive separately through
        // onDuelPayout.
        if (event.reason() != DuelEvents.DuelEndReason.DEATH) {
            return;
        }
        tryBreachWageredDuel(event.winner(), event.loser());
    }

    private static void onDuelPayout(@Nonnull DuelEvents.DuelPayoutEvent event) {
        tryBreachWageredDuel(event.winner(), event.loser());
    }

    /** A blow struck between two cultivators sworn to non-aggression breaks that oath; the attacker is the breaker. */
    public static void onPlayerAttack(@Nonnull UUID attacker, @Nonnull UUID victim) {
        if (!OathManager.isEnabled() || !OathManager.isTypeEnabled(OathType.NON_AGGRESSION)) {
            return;
        }
        Oath oath = OathManager.findActiveOath(attacker, victim, OathType.NON_AGGRESSION);
        if (oath != null) {
            OathManager.breach(oath, attacker);
        }
    }

    /**
     * The pair is passed to findActiveOath as winner then loser, and the loser, not the winner, is
     * named as the breaker of the wagered duel oath.
     */
    private static void tryBreachWageredDuel(@Nonnull UUID winner, @Nonnull UUID loser) {
        if (!OathManager.isEnabled() || !OathManager.isTypeEnabled(OathType.WAGERED_DUEL)) {
            return;
        }
        Oath oath = OathManager.findActiveOath(winner, loser, OathType.WAGERED_DUEL);
        if (oath == null) {
            return;
        }
        OathManager.breach(oath, loser);
    }
}
