/*
 * Stores one player's quest chain progress as a list of QuestProgress entries keyed by chain id,
 * and serializes it through CODEC as a "Chains" array. addChain and canAddChain share one capacity
 * rule: below MAX_CHAINS a chain is appended, and at or above it the first abandoned,
 * never-completed entry is overwritten in place.
 */
package plugin.siren.ECS.Components;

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

import plugin.siren.Utils.Quest.QuestProgress;

/**
 * Persists quest chain progress for one player.
 */
public class CultivationQuestComponent implements Component<EntityStore> {

    public static final int MAX_CHAINS = 24;
    public static final int CHAIN_CEILING = 200;

    public static final BuilderCodec<CultivationQuestComponent> CODEC =
            BuilderCodec.builder(CultivationQuestComponent.class, CultivationQuestComponent::new)
                    .append(
                            new KeyedCodec<>("Chains", ArrayCodec.ofBuilderCodec(QuestProgress.CODEC, QuestProgress[]::new), false),
                            (component, value) -> component.setChainsArray(value),
                            component -> component.getChainsArray())
                    .add()
                    .build();

    private final List<QuestProgress> chains = new ArrayList<>();

    public CultivationQuestComponent() {
    }

    /**
     * The new list holds the same QuestProgress objects as other, so clone separates the lists but
     * not their entries.
     */
    public CultivationQuestComponent(@Nonnull CultivationQuestComponent other) {
        chains.addAll(other.chains);
    }

    @Nullable
    @Override
    public Component<EntityStore> clone() {
        return new CultivationQuestComponent(this);
    }

    @Nonnull
    public List<QuestProgress> getChains() {
        return Collections.unmodifiableList(chains);
    }

    public int getChainCount() {
        return chains.size();
    }

    @Nullable
    public QuestProgress getChain(@Nonnull String chainId) {
        for (QuestProgress progress : chains) {
            if (chainId.equals(progress.getChainId())) {
                return progress;
            }
        }
        return null;
    }

    public boolean hasChain(@Nonnull String chainId) {
        return getChain(chainId) != null;
    }

    /**
     * Null, empty or already present ids return false and leave the list unchanged.
     */
    public boolean addChain(@Nonnull QuestProgress progress) {
        String chainId = progress.getChainId();
        if (chainId == null || chainId.isEmpty()) {
            return false;
        }
        if (hasChain(chainId)) {
            return false;
        }

        if (chains.size() >= MAX_CHAINS) {
            int reclaimIndex = findReclaimableIndex();
            if (reclaimIndex < 0) {
                return false;
            }
            // Replacing keeps the count unchanged, and the new chain takes the old entry's
            // position instead of going to the end.
            chains.set(reclaimIndex, progress);
            return true;
        }

        chains.add(progress);
        return true;
    }

    /**
     * Checks capacity only, not the id, so this can be true while addChain still fails for a
     * duplicate or empty id.
     */
    public boolean canAddChain() {
        return chains.size() < MAX_CHAINS || findReclaimableIndex() >= 0;
    }

    // A slot is reclaimable when its chain is in state 4 and was never completed.
    private int findReclaimableIndex() {
        for (int i = 0; i < chains.size(); i++) {
            QuestProgress candidate = chains.get(i);
            if (candidate.getState() == QuestProgress.STATE_ABANDONED
                    && candidate.getCompletionCount() == 0) {
                return i;
            }
        }
        return -1;
    }

    @Nullable
    private QuestProgress[] getChainsArray() {
        // An empty list is written as null, which setChainsArray reads back as an empty list.
        return chains.isEmpty() ? null : chains.toArray(new QuestProgress[0]);
    }

    private void setChainsArray(@Nullable QuestProgress[] value) {
        chains.clear();
        if (value == null) {
            return;
        }

        // Keeps only the last CHAIN_CEILING entries: with 250 stored, start is 50 and indices 50
        // to 249 are read. This cap exceeds MAX_CHAINS, so a loaded list can be over MAX_CHAINS,
        // and addChain then only reclaims slots.
        int start = Math.max(0, value.length - CHAIN_CEILING);
        for (int i = start; i < value.length; i++) {
            QuestProgress progress = value[i];
            // Drops null entries and entries without an id, the same id rule addChain applies.
            if (progress != null && progress.getChainId() != null && !progress.getChainId().isEmpty()) {
                chains.add(progress);
            }
        }
    }
}
