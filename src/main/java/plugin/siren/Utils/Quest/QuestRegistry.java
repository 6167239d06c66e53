package plugin.siren.Utils.Quest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;

/**
 * The process-wide quest-chain catalogue, keyed by chain id in registration order.
 *
 * <p>{@link #register} is the extension point. Registering an id that is already present
 * replaces the earlier chain and logs the replacement.
 */
public final class QuestRegistry {

    private static final Map<String, QuestChain> REGISTRY = new LinkedHashMap<>();

    private QuestRegistry() { }

    /** Adds or replaces a chain by id. Returns the registered chain, or {@code null} when {@code chain} or its id is null/blank. */
    public static synchronized QuestChain register(@Nullable QuestChain chain) {
        if (chain == null || chain.getId() == null || chain.getId().isBlank()) return null;
        QuestChain prior = REGISTRY.put(chain.getId(), chain);
        if (prior != null) {
            Cultivation.LOGGER.atInfo().log(
                    "Quest chain '%s' was replaced by a later registration.", chain.getId());
        }
        return chain;
    }

    /** Looks up a registered chain by id. Returns {@code null} when the id is null or unknown. */
    @Nullable
    public static synchronized QuestChain get(@Nullable String chainId) {
        return chainId == null ? null : REGISTRY.get(chainId);
    }

    /** True when a chain with the given id is currently registered. */
    public static synchronized boolean isRegistered(@Nullable String chainId) {
        return chainId != null && REGISTRY.containsKey(chainId);
    }

    /** A snapshot of every registered chain (disabled ones included), in registration order. */
    @Nonnull
    public static synchronized List<QuestChain> all() {
        return new ArrayList<>(REGISTRY.values());
    }

    /** Every registered chain that is {@link QuestChain#isEnabled() enabled}. */
    @Nonnull
    public static List<QuestChain> allEnabled() {
        List<QuestChain> out = new ArrayList<>();
        for (QuestChain chain : all()) if (chain.isEnabled()) out.add(chain);
        return out;
    }

    /** Number of registered chains. */
    public static synchronized int size() { return REGISTRY.size(); }

    /** Registered chain ids, in registration order. */
    @Nonnull
    public static synchronized Collection<String> ids() {
        return new ArrayList<>(REGISTRY.keySet());
    }

    /** Drops every registered chain. */
    public static synchronized void clearAll() {
        REGISTRY.clear();
    }
}
