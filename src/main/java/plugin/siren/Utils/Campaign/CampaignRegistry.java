package plugin.siren.Utils.Campaign;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;

/**
 * The process-wide campaign catalogue, keyed by campaign id in registration order. Registering an
 * id that is already present replaces the earlier campaign.
 */
public final class CampaignRegistry {

    private static final Map<String, Campaign> REGISTRY = new LinkedHashMap<>();

    private CampaignRegistry() {
    }

    /** Adds or replaces a campaign by id. */
    public static synchronized void register(@Nonnull Campaign campaign) {
        if (REGISTRY.put(campaign.getId(), campaign) != null) {
            Cultivation.LOGGER.atInfo().log("Campaign '%s' was replaced by a later registration.", campaign.getId());
        }
    }

    /** The campaign with that id, or null. */
    @Nullable
    public static synchronized Campaign get(@Nullable String campaignId) {
        return campaignId == null ? null : REGISTRY.get(campaignId);
    }

    /** A snapshot of every registered campaign, in registration order. */
    @Nonnull
    public static synchronized List<Campaign> all() {
        return new ArrayList<>(REGISTRY.values());
    }
}
