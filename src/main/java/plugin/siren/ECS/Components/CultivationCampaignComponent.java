/*
 * Keeps a player's list of campaign progress records, looked up by campaign id. addCampaign is the
 * guarded way in: it rejects a null or empty id, an id already present, and any addition once the
 * list holds MAX_CAMPAIGNS entries. CODEC stores the list as an array under "Campaigns" through
 * the private array accessors. Loading keeps only the last CAMPAIGN_CEILING entries that have
 * non-empty ids, with no duplicate or MAX_CAMPAIGNS check, so a loaded list can hold more than
 * twelve entries.
 */
package plugin.siren.ECS.Components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Utils.Campaign.CampaignProgress;

/**
 * Stores all cultivation campaigns a player has started or completed.
 * At most 12 campaigns can be added; further ones are rejected.
 */
public class CultivationCampaignComponent implements Component<EntityStore> {

    public static final int MAX_CAMPAIGNS = 12;
    public static final int CAMPAIGN_CEILING = 100;

    public static final BuilderCodec<CultivationCampaignComponent> CODEC = BuilderCodec.builder(
                    CultivationCampaignComponent.class,
                    CultivationCampaignComponent::new)
            .append(
                    new KeyedCodec<>("Campaigns", ArrayCodec.ofBuilderCodec(CampaignProgress.CODEC, CampaignProgress[]::new), false),
                    (component, value) -> component.setCampaignsArray(value),
                    component -> component.getCampaignsArray())
            .add()
            .build();

    /**
     * Kept in insertion order; lookups scan it linearly.
     */
    private final List<CampaignProgress> campaigns = new ArrayList<>();

    public CultivationCampaignComponent() {
    }

    /**
     * addAll copies references only, so the clone shares the CampaignProgress objects, and a
     * change to one through either component shows in both.
     */
    public CultivationCampaignComponent(@Nonnull CultivationCampaignComponent other) {
        campaigns.addAll(other.campaigns);
    }

    @Nullable
    @Override
    public Component<EntityStore> clone() {
        return new CultivationCampaignComponent(this);
    }

    @Nonnull
    public List<CampaignProgress> getCampaigns() {
        // A read-only view of the live list, so later additions show through it; all changes must
        // go through addCampaign.
        return Collections.unmodifiableList(campaigns);
    }

    @Nullable
    public CampaignProgress getCampaign(@Nonnull String campaignId) {
        // Returns the first match. Ids are unique when added through addCampaign, but loaded data
        // can contain duplicates, in which case the earlier entry wins.
        for (CampaignProgress p : campaigns) {
            if (campaignId.equals(p.getCampaignId())) {
                return p;
            }
        }
        return null;
    }

    public boolean hasCampaign(@Nonnull String campaignId) {
        return getCampaign(campaignId) != null;
    }

    public boolean addCampaign(@Nonnull CampaignProgress progress) {
        String id = progress.getCampaignId();
        if (id == null || id.isEmpty()) {
            return false;
        }
        if (hasCampaign(id)) {
            return false;
        }
        // Checked after the id tests, so with twelve entries a new id returns false, and a
        // duplicate returns false however many entries there are.
        if (campaigns.size() >= MAX_CAMPAIGNS) {
            return false;
        }
        campaigns.add(progress);
        return true;
    }

    @Nullable
    private CampaignProgress[] getCampaignsArray() {
        // Gives null rather than an empty array when there are no campaigns; setCampaignsArray
        // reads null back as an empty list.
        return campaigns.isEmpty() ? null : campaigns.toArray(new CampaignProgress[0]);
    }

    private void setCampaignsArray(@Nullable CampaignProgress[] value) {
        // Clearing first makes loading replace the current contents instead of appending to them.
        campaigns.clear();
        if (value == null) {
            return;
        }
        // Keeps at most the last CAMPAIGN_CEILING entries: with 130 stored entries start is 30 and
        // indices 30 to 129 remain; with 5 entries start is 0 and all 5 are kept.
        int start = Math.max(0, value.length - CAMPAIGN_CEILING);
        for (int i = start; i < value.length; i++) {
            CampaignProgress progress = value[i];
            if (progress != null && progress.getCampaignId() != null && !progress.getCampaignId().isEmpty()) {
                campaigns.add(progress);
            }
        }
    }
}
