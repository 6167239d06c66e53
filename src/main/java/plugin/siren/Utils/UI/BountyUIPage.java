/*
 * Builds and updates a player's bounty screen, showing a status line, a rotation countdown, slot
 * usage, the player's open contracts and the board bounties they have not yet taken, and turns
 * button clicks into BountyManager calls. build appends the page document and hands off to
 * refresh. sendRefresh reuses refresh after every event, so all dynamic content is rebuilt from
 * BountyManager state each time. handleDataEvent decodes the Action/Target pair through
 * BountyEventData.CODEC, stores the outcome in the status fields, then re-renders. The status pair
 * and armedBountyId are the only state kept between renders, and Abandon needs two clicks on the
 * same bounty id.
 */
package plugin.siren.Utils.UI;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.Cultivation;
import plugin.siren.Utils.Beast.BeastRegistry;
import plugin.siren.Utils.Bounty.Bounty;
import plugin.siren.Utils.Bounty.BountyAcceptance;
import plugin.siren.Utils.Bounty.BountyManager;
import plugin.siren.Utils.Config.BeastSpecies;
import plugin.siren.Utils.Text;

/**
 * One instance serves one player's open page, so the status fields and the armed abandon id belong
 * to that player alone.
 */
public class BountyUIPage extends InteractiveCustomUIPage<BountyUIPage.BountyEventData> {

    /**
     * The page document is appended once in build. The two row documents are appended once per
     * list entry on every refresh.
     */
    private static final String DOCUMENT_PATH = "Pages/Cultivation/BountyPage.ui";
    private static final String CONTRACT_ROW_PATH = "Pages/Cultivation/BountyContractRow.ui";
    private static final String POSTED_ROW_PATH = "Pages/Cultivation/BountyPostedRow.ui";

    /**
     * Fallback hex strings passed to CultivationPalette.hex with each semantic, for row badges and
     * the status line.
     */
    private static final String POSITIVE_COLOR = "#5FBFA0";
    private static final String NEGATIVE_COLOR = "#D65C5C";
    private static final String MUTED_COLOR = "#B9A97E";

    /** The kind of bounty action whose result is reported back to the player. */
    private enum Action {ACCEPT, DELIVER, CLAIM, ABANDON}

    /**
     * Begins empty and muted. The value persists across refreshes until the next event's setStatus
     * replaces it, so a result stays visible after later renders.
     */
    private Message statusMessage = Message.empty();
    private CultivationPalette.Semantic statusSemantic = CultivationPalette.Semantic.MUTED;
    /** The contract whose Abandon has been armed by one click, awaiting a confirm. */
    @Nullable
    private String armedBountyId;

    /**
     * CanDismiss lets the player close the page, and CODEC decodes the EventData maps that the
     * bindings attach.
     */
    public BountyUIPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismiss, BountyEventData.CODEC);
    }

    /**
     * Only the Refresh button binding is registered here. Row button bindings are added inside
     * refresh, so later partial updates can re-register them for the rebuilt rows.
     */
    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        // The palette is resolved once and shared by the page document, the row documents and the
        // status colour. It may be null, which is why hex is always given a fallback.
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#RefreshButton",
                new EventData().append(BountyEventData.KEY_ACTION, BountyEventData.ACTION_REFRESH));
        refresh(commandBuilder, eventBuilder, store, ref, palette);
    }

    private void refresh(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
                         @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                         @Nullable CultivationPalette palette) {
        // If the player component is gone or invalid, nothing dynamic is written. build will still
        // have appended the bare page document.
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }

        // The status line is written before the enabled check, so a result such as "disabled" from
        // the last action is still shown when the system is off.
        commandBuilder.set("#StatusLabel.TextSpans", statusMessage.color(CultivationPalette.hex(palette,
                statusSemantic, fallbackHex(statusSemantic))));

        // When disabled, the header and body are hidden and the method returns before any board or
        // acceptance lookups.
        boolean enabled = BountyManager.isEnabled();
        commandBuilder.set("#DisabledLabel.Visible", !enabled);
        commandBuilder.set("#HeaderRow.Visible", enabled);
        commandBuilder.set("#BodyScroll.Visible", enabled);
        if (!enabled) {
            commandBuilder.set("#DisabledLabel.TextSpans", Text.of("server.customUI.cultivation.bounty.disabled"));
            return;
        }

        long now = System.currentTimeMillis();
        // Clamped at zero so an overdue rotation shows "0s" rather than a negative time. For
        // example, a due time 5000 ms in the past gives 0, which formatDuration renders as "0s".
        long remaining = Math.max(0L, BountyManager.getRotationDueMillis() - now);
        commandBuilder.set("#RotationLabel.TextSpans", Text.of("server.customUI.cultivation.bounty.rotation")
                .param("time", formatDuration(remaining)));

        UUID uuid = playerRef.getUuid();
        List<BountyAcceptance> acceptances = BountyManager.getAcceptances(uuid);
        // Only unclaimed acceptances (claimedMillis of 0) count toward the used slots shown
        // against the configured maximum. Claimed ones are history.
        int liveCount = 0;
        for (BountyAcceptance a : acceptances) {
            if (a.getClaimedMillis() == 0L) {
                liveCount++;
            }
        }
        int max = Cultivation.getBountyConfig().get().getBountyMaxAccepted();
        commandBuilder.set("#SlotsLabel.TextSpans", Text.of("server.customUI.cultivation.bounty.slots")
                .param("used", liveCount).param("max", max));

        // --- My Contracts ----------------------------------------------------
        List<Bounty> board = BountyManager.getBoard();
        // Id-keyed view of the board, used to resolve each acceptance to its bounty. If ids
        // repeat, the later board entry wins.
        Map<String, Bounty> boardById = new HashMap<>();
        for (Bounty b : board) {
            boardById.put(b.getId(), b);
        }

        // Sorts each acceptance into one bucket. Claimed ones only increase historyCount.
        // Unclaimed ones with a completion time are ready to claim, and the rest are in progress.
        // Only unclaimed ids go into acceptedIds, so a bounty whose acceptance was claimed is
        // listed again under posted bounties while it stays on the board.
        List<BountyAcceptance> readyToClaim = new ArrayList<>();
        List<BountyAcceptance> inProgress = new ArrayList<>();
        int historyCount = 0;
        Set<String> acceptedIds = new HashSet<>();
        for (BountyAcceptance a : acceptances) {
            if (a.getClaimedMillis() != 0L) {
                historyCount++;
                continue;
            }
            acceptedIds.add(a.getBountyId());
            if (a.getCompletedMillis() != 0L) {
                readyToClaim.add(a);
            } else {
                inProgress.add(a);
            }
        }
        // Ready-to-claim contracts are listed first so Claim buttons sit at the top, followed by
        // in-progress ones, each group keeping BountyManager's order.
        List<BountyAcceptance> ordered = new ArrayList<>(readyToClaim.size() + inProgress.size());
        ordered.addAll(readyToClaim);
        ordered.addAll(inProgress);

        // The list is cleared before appending because sendRefresh rebuilds it in place. Without
        // the clear, new rows would stack after the old ones and the indexed selectors would point
        // at stale rows.
        commandBuilder.clear("#ContractList");
        boolean hasContracts = !ordered.isEmpty();
        commandBuilder.set("#ContractList.Visible", hasContracts);
        commandBuilder.set("#ContractsEmptyLabel.Visible", !hasContracts);
        if (!hasContracts) {
            commandBuilder.set("#ContractsEmptyLabel.TextSpans",
                    Text.of("server.customUI.cultivation.bounty.emptyContracts"));
        } else {
            String rowDocument = CultivationAPI.document(palette, CONTRACT_ROW_PATH);
            // index advances only when a row is appended, so skipping an acceptance whose bounty
            // has left the board leaves no gap. "#ContractList[index]" always addresses the row
            // that was just appended.
            int index = 0;
            for (BountyAcceptance acceptance : ordered) {
                Bounty bounty = boardById.get(acceptance.getBountyId());
                if (bounty == null) {
                    continue;
                }
                commandBuilder.append("#ContractList", rowDocument);
                boolean ready = acceptance.getCompletedMillis() != 0L;
                buildContractRow(commandBuilder, eventBuilder, "#ContractList[" + index + "]",
                        palette, bounty, acceptance, ready);
                index++;
            }
        }

        // The history line appears only when at least one claimed acceptance exists. It shows a
        // count, not individual entries.
        commandBuilder.set("#HistoryLabel.Visible", historyCount > 0);
        if (historyCount > 0) {
            commandBuilder.set("#HistoryLabel.TextSpans",
                    Text.of("server.customUI.cultivation.bounty.historyCount").param("count", historyCount));
        }

        // --- Posted Bounties -------------------------------------------------
        List<Bounty> posted = new ArrayList<>();
        // Posted bounties are board entries with no unclaimed acceptance by this player, in board
        // order.
        for (Bounty b : board) {
            if (!acceptedIds.contains(b.getId())) {
                posted.add(b);
            }
        }

        // Cleared and indexed for the same reason as the contract list.
        commandBuilder.clear("#PostedList");
        boolean hasPosted = !posted.isEmpty();
        commandBuilder.set("#PostedList.Visible", hasPosted);
        commandBuilder.set("#PostedEmptyLabel.Visible", !hasPosted);
        if (!hasPosted) {
            // An empty board shows the rotation countdown, since new bounties arrive with the
            // rotation. A non-empty board whose entries are all accepted shows the all-accepted
            // text instead.
            commandBuilder.set("#PostedEmptyLabel.TextSpans", board.isEmpty()
                    ? Text.of("server.customUI.cultivation.bounty.emptyBoard").param("time", formatDuration(remaining))
                    : Text.of("server.customUI.cultivation.bounty.allAccepted"));
        } else {
            String rowDocument = CultivationAPI.document(palette, POSTED_ROW_PATH);
            int index = 0;
            for (Bounty bounty : posted) {
                commandBuilder.append("#PostedList", rowDocument);
                buildPostedRow(commandBuilder, eventBuilder, "#PostedList[" + index + "]", bounty);
                index++;
            }
        }
    }

    /**
     * Fills one contract row. ready is computed by the caller from completedMillis, and it decides
     * both the badge text and colour and which action button is shown.
     */
    private void buildContractRow(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
                                  @Nonnull String rowSelector, @Nullable CultivationPalette palette,
                                  @Nonnull Bounty bounty, @Nonnull BountyAcceptance acceptance, boolean ready) {
        commandBuilder.set(rowSelector + " #Type.TextSpans", typeLabel(bounty.getTypeId()));
        commandBuilder.set(rowSelector + " #StatusBadge.TextSpans", (ready
                ? Text.of("server.customUI.cultivation.bounty.row.statusReady")
                : Text.of("server.customUI.cultivation.bounty.row.statusInProgress"))
                .color(CultivationPalette.hex(palette, ready ? CultivationPalette.Semantic.POSITIVE
                                : CultivationPalette.Semantic.MUTED, ready ? POSITIVE_COLOR : MUTED_COLOR)));
        commandBuilder.set(rowSelector + " #Objective.TextSpans",
                objectiveText(bounty, acceptance.getProgress(), true));

        // A target count of 0 or less is treated as 1 to avoid dividing by zero, and the ratio is
        // clamped to 0..1. For example, progress 3 of 4 gives 0.75, progress 7 of 5 gives 1, and
        // progress 2 of 0 gives 1.
        int targetCount = Math.max(1, bounty.getTargetCount());
        float ratio = Math.max(0f, Math.min(1f, (float) acceptance.getProgress() / (float) targetCount));
        commandBuilder.set(rowSelector + " #ProgressBar.Value", ratio);
        commandBuilder.set(rowSelector + " #Reward.TextSpans", rewardText(bounty));

        // Delivery applies only to RETRIEVE contracts that are not yet complete. HUNT and TEMPER
        // progress is not advanced from this page.
        boolean canDeliver = !ready && "RETRIEVE".equalsIgnoreCase(bounty.getTypeId());
        commandBuilder.set(rowSelector + " #DeliverButton.Visible", canDeliver);
        commandBuilder.set(rowSelector + " #ClaimButton.Visible", ready);

        // Arming swaps the Abandon button for the Confirm button on this row only. Every other row
        // keeps a plain Abandon button.
        boolean armed = bounty.getId().equals(armedBountyId);
        commandBuilder.set(rowSelector + " #AbandonButton.Visible", !armed);
        commandBuilder.set(rowSelector + " #ConfirmAbandonButton.Visible", armed);

        // All four bindings are registered whatever their visibility, and each carries this
        // bounty's id as Target for handleDataEvent.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, rowSelector + " #DeliverButton",
                new EventData().append(BountyEventData.KEY_ACTION, BountyEventData.ACTION_DELIVER)
                        .append(BountyEventData.KEY_TARGET, bounty.getId()));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, rowSelector + " #ClaimButton",
                new EventData().append(BountyEventData.KEY_ACTION, BountyEventData.ACTION_CLAIM)
                        .append(BountyEventData.KEY_TARGET, bounty.getId()));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, rowSelector + " #AbandonButton",
                new EventData().append(BountyEventData.KEY_ACTION, BountyEventData.ACTION_ABANDON)
                        .append(BountyEventData.KEY_TARGET, bounty.getId()));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, rowSelector + " #ConfirmAbandonButton",
                new EventData().append(BountyEventData.KEY_ACTION, BountyEventData.ACTION_CONFIRM_ABANDON)
                        .append(BountyEventData.KEY_TARGET, bounty.getId()));
    }

    /**
     * Posted rows have no progress, so objectiveText gets 0 with showProgress false and the
     * progress value is never used. The only action is Accept.
     */
    private static void buildPostedRow(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
                                       @Nonnull String rowSelector, @Nonnull Bounty bounty) {
        commandBuilder.set(rowSelector + " #Type.TextSpans", typeLabel(bounty.getTypeId()));
        commandBuilder.set(rowSelector + " #Objective.TextSpans", objectiveText(bounty, 0, false));
        commandBuilder.set(rowSelector + " #Reward.TextSpans", rewardText(bounty));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, rowSelector + " #AcceptButton",
                new EventData().append(BountyEventData.KEY_ACTION, BountyEventData.ACTION_ACCEPT)
                        .append(BountyEventData.KEY_TARGET, bounty.getId()));
    }

    // --- Shared row formatting -----------------------------------------------

    /** Localized Type label for a bounty type id, or the raw id as a fallback. */
    @Nonnull
    public static Message typeLabel(@Nonnull String typeId) {
        // Matching ignores case. An unknown type id is shown verbatim instead of failing.
        if ("HUNT".equalsIgnoreCase(typeId)) {
            return Text.of("server.customUI.cultivation.bounty.type.hunt");
        }
        if ("RETRIEVE".equalsIgnoreCase(typeId)) {
            return Text.of("server.customUI.cultivation.bounty.type.retrieve");
        }
        if ("TEMPER".equalsIgnoreCase(typeId)) {
            return Text.of("server.customUI.cultivation.bounty.type.temper");
        }
        return Message.raw(typeId);
    }

    /**
     * Builds the objective sentence for a bounty. When {@code showProgress} is true the
     * live {@code progress} count is woven in (accepted rows); otherwise the board's plain
     * target-count form is produced.
     */
    @Nonnull
    public static Message objectiveText(@Nonnull Bounty bounty, int progress, boolean showProgress) {
        // Each known type has paired translation keys: a "row" form with progress and count, and a
        // "board" form with count only. HUNT and RETRIEVE also pass a resolved target name, and
        // TEMPER passes none.
        String type = bounty.getTypeId();
        int count = bounty.getTargetCount();
        if ("HUNT".equalsIgnoreCase(type)) {
            Message target = huntTargetName(bounty.getTargetKey());
            return showProgress
                    ? Text.of("server.customUI.cultivation.bounty.row.objective.hunt")
                            .param("progress", progress).param("count", count).param("target", target)
                    : Text.of("server.customUI.cultivation.bounty.board.objective.hunt")
                            .param("count", count).param("target", target);
        }
        if ("RETRIEVE".equalsIgnoreCase(type)) {
            Message target = itemName(bounty.getTargetKey());
            return showProgress
                    ? Text.of("server.customUI.cultivation.bounty.row.objective.retrieve")
                            .param("progress", progress).param("count", count).param("target", target)
                    : Text.of("server.customUI.cultivation.bounty.board.objective.retrieve")
                            .param("count", count).param("target", target);
        }
        if ("TEMPER".equalsIgnoreCase(type)) {
            return showProgress
                    ? Text.of("server.customUI.cultivation.bounty.row.objective.temper")
                            .param("progress", progress).param("count", count)
                    : Text.of("server.customUI.cultivation.bounty.board.objective.temper").param("count", count);
        }
        // Any unrecognised type uses the generic keys and passes the raw type id as a parameter,
        // so new types still show a readable sentence.
        return showProgress
                ? Text.of("server.customUI.cultivation.bounty.row.objective.generic")
                        .param("progress", progress).param("count", count).param("type", Message.raw(type))
                : Text.of("server.customUI.cultivation.bounty.board.objective.generic")
                        .param("count", count).param("type", Message.raw(type));
    }

    /**
     * Reward line: localized Qi, plus a tag for each pill or manual reward the bounty grants.
     * Each tag is only added when its reward is set and non-empty.
     */
    @Nonnull
    private static Message rewardText(@Nonnull Bounty bounty) {
        // Qi is rounded to the nearest whole number for display, so 12.5 becomes 13 and 12.4
        // becomes 12. The pill tag is inserted before the manual tag when both apply.
        Message reward = Text.of("server.customUI.cultivation.bounty.row.rewardQi")
                .param("qi", Math.round(bounty.getRewardQi()));
        if (bounty.getRewardPillEffect() != null && !bounty.getRewardPillEffect().isEmpty()) {
            reward = reward.insert(Text.of("server.customUI.cultivation.bounty.row.rewardPillTag"));
        }
        if (bounty.getRewardManualId() != null && !bounty.getRewardManualId().isEmpty()) {
            reward = reward.insert(Text.of("server.customUI.cultivation.bounty.row.rewardManualTag"));
        }
        return reward;
    }

    /** Localized beast name for a HUNT target role id, or the raw key as a readable fallback. */
    @Nonnull
    private static Message huntTargetName(@Nonnull String roleId) {
        // A role id unknown to BeastRegistry falls back to the raw role id instead of a blank
        // target.
        BeastSpecies species = BeastRegistry.get(roleId);
        return species != null ? Text.of(species.getTranslationKey()) : Message.raw(roleId);
    }

    /** Localized item display name for a RETRIEVE target item asset id, or the raw id as a fallback. */
    @Nonnull
    private static Message itemName(@Nonnull String itemId) {
        // An item id missing from the asset map falls back to the raw id.
        Item item = Item.getAssetMap().getAsset(itemId);
        return item != null ? item.getTranslationMessage() : Message.raw(itemId);
    }

    /**
     * Each branch requires a non-null target. Refresh, unknown actions and missing targets fall to
     * the last branch, which only disarms. Every path ends in sendRefresh, so even the Refresh
     * button re-renders the page.
     */
    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull BountyEventData data) {
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }
        UUID uuid = playerRef.getUuid();
        String action = data.action;
        String target = data.target;

        // Accept, Deliver and Claim each clear any armed abandon first, so a pending confirmation
        // cannot outlive an unrelated action.
        if (BountyEventData.ACTION_ACCEPT.equals(action) && target != null) {
            armedBountyId = null;
            applyResult(playerRef, BountyManager.accept(uuid, target), Action.ACCEPT);
        } else if (BountyEventData.ACTION_DELIVER.equals(action) && target != null) {
            armedBountyId = null;
            applyResult(playerRef, BountyManager.deliver(store, ref, uuid, target), Action.DELIVER);
        } else if (BountyEventData.ACTION_CLAIM.equals(action) && target != null) {
            armedBountyId = null;
            applyResult(playerRef, BountyManager.claim(store, ref, uuid, target), Action.CLAIM);
        } else if (BountyEventData.ACTION_ABANDON.equals(action) && target != null) {
            // The first Abandon click calls no BountyManager method. It only arms this id and
            // shows the hint, and the next render swaps in the Confirm button.
            armedBountyId = target;
            setStatus(Text.of("server.customUI.cultivation.bounty.row.abandonHint"),
                    CultivationPalette.Semantic.NEGATIVE);
        } else if (BountyEventData.ACTION_CONFIRM_ABANDON.equals(action) && target != null) {
            // The armed id is read, then cleared, so a confirm is used once. Abandon runs only if
            // the confirm targets the armed id. For example, arming A then confirming B abandons
            // nothing, disarms both and leaves the status text unchanged.
            String armed = armedBountyId;
            armedBountyId = null;
            if (target.equals(armed)) {
                applyResult(playerRef, BountyManager.abandon(uuid, target), Action.ABANDON);
            }
        } else {
            armedBountyId = null;
        }
        sendRefresh(store, ref);
    }

    /**
     * SUCCESS is shown as positive, PARTIAL as muted and every other result as negative. The same
     * message also goes to the player's chat, so the outcome is seen even if the page is closed.
     */
    private void applyResult(@Nonnull PlayerRef playerRef, @Nonnull BountyManager.Result result,
                             @Nonnull Action action) {
        Message message = resultMessage(action, result);
        CultivationPalette.Semantic semantic = switch (result) {
            case SUCCESS -> CultivationPalette.Semantic.POSITIVE;
            case PARTIAL -> CultivationPalette.Semantic.MUTED;
            default -> CultivationPalette.Semantic.NEGATIVE;
        };
        setStatus(message, semantic);
        playerRef.sendMessage(message);
    }

    /** Maps every {@code (action, result)} pair to its own localized status line. */
    @Nonnull
    private static Message resultMessage(@Nonnull Action action, @Nonnull BountyManager.Result result) {
        // The key prefix comes from the lower-cased action name. For example, CLAIM with
        // NOT_COMPLETED resolves to
        // "server.customUI.cultivation.bounty.result.claim.notCompleted". Results not listed for
        // an action fall through to that action's success key.
        String prefix = "server.customUI.cultivation.bounty.result."
                + action.name().toLowerCase(Locale.ROOT) + ".";
        return switch (action) {
            case ACCEPT -> switch (result) {
                case SUCCESS -> Text.of(prefix + "success");
                case DISABLED -> Text.of(prefix + "disabled");
                case NOT_FOUND -> Text.of(prefix + "notFound");
                case ALREADY_ACCEPTED -> Text.of(prefix + "alreadyAccepted");
                case MAX_ACCEPTED -> Text.of(prefix + "maxAccepted");
                default -> Text.of(prefix + "success");
            };
            case DELIVER -> switch (result) {
                case SUCCESS -> Text.of(prefix + "success");
                case DISABLED -> Text.of(prefix + "disabled");
                case NOT_FOUND -> Text.of(prefix + "notFound");
                case WRONG_TYPE -> Text.of(prefix + "wrongType");
                case NOT_ACCEPTED -> Text.of(prefix + "notAccepted");
                case ALREADY_COMPLETED -> Text.of(prefix + "alreadyCompleted");
                case INSUFFICIENT_ITEMS -> Text.of(prefix + "insufficientItems");
                default -> Text.of(prefix + "success");
            };
            case CLAIM -> switch (result) {
                case SUCCESS -> Text.of(prefix + "success");
                case PARTIAL -> Text.of(prefix + "partial");
                case DISABLED -> Text.of(prefix + "disabled");
                case NOT_FOUND -> Text.of(prefix + "notFound");
                case NOT_ACCEPTED -> Text.of(prefix + "notAccepted");
                case NOT_COMPLETED -> Text.of(prefix + "notCompleted");
                default -> Text.of(prefix + "success");
            };
            case ABANDON -> switch (result) {
                case SUCCESS -> Text.of(prefix + "success");
                case DISABLED -> Text.of(prefix + "disabled");
                case NOT_ACCEPTED -> Text.of(prefix + "notAccepted");
                case ALREADY_COMPLETED -> Text.of(prefix + "alreadyCompleted");
                default -> Text.of(prefix + "success");
            };
        };
    }

    /**
     * Only stores the pair. Nothing is shown until the next refresh writes #StatusLabel.
     */
    private void setStatus(@Nonnull Message message, @Nonnull CultivationPalette.Semantic semantic) {
        this.statusMessage = message;
        this.statusSemantic = semantic;
    }

    @Nonnull
    private static String fallbackHex(@Nonnull CultivationPalette.Semantic semantic) {
        // POSITIVE and NEGATIVE have their own fallbacks, and MUTED or any other semantic uses the
        // muted colour.
        return switch (semantic) {
            case POSITIVE -> POSITIVE_COLOR;
            case NEGATIVE -> NEGATIVE_COLOR;
            default -> MUTED_COLOR;
        };
    }

    /** Formats a duration as a coarse {@code Hh Mm} / {@code Mm Ss} / {@code Ss} countdown. */
    @Nonnull
    private static String formatDuration(long millis) {
        // Whole units are truncated and only the two largest are kept. For example, 3,725,000 ms
        // is 3725 s and gives "1h 2m" with the 5 s dropped, 125,000 ms gives "2m 5s", and 9,999 ms
        // gives "9s".
        long totalSeconds = Math.max(0L, millis / 1000L);
        long hours = totalSeconds / 3600L;
        long minutes = (totalSeconds % 3600L) / 60L;
        long seconds = totalSeconds % 60L;
        if (hours > 0L) {
            return hours + "h " + minutes + "m";
        }
        if (minutes > 0L) {
            return minutes + "m " + seconds + "s";
        }
        return seconds + "s";
    }

    /**
     * Uses fresh builders so the update carries only refresh's clears, sets and rebound row
     * events, without re-appending the page document that build added.
     */
    private void sendRefresh(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        UICommandBuilder commandBuilder = new UICommandBuilder();
        UIEventBuilder eventBuilder = new UIEventBuilder();
        refresh(commandBuilder, eventBuilder, store, ref, CultivationAPI.getPalette(store, ref));
        sendUpdate(commandBuilder, eventBuilder, false);
    }

    /**
     * The KEY constants are shared by the event bindings and CODEC, so the keys written in the
     * page and the keys decoded always match.
     */
    public static class BountyEventData {
        static final String KEY_ACTION = "Action";
        static final String KEY_TARGET = "Target";
        static final String ACTION_REFRESH = "refresh";
        static final String ACTION_ACCEPT = "accept";
        static final String ACTION_DELIVER = "deliver";
        static final String ACTION_CLAIM = "claim";
        static final String ACTION_ABANDON = "abandon";
        static final String ACTION_CONFIRM_ABANDON = "confirmAbandon";

        /**
         * Both fields decode as strings into a new instance. handleDataEvent checks target for
         * null, so a payload without Target falls to its disarm branch.
         */
        public static final BuilderCodec<BountyEventData> CODEC = BuilderCodec.<BountyEventData
                        >builder(BountyEventData.class, BountyEventData::new)
                .addField(new KeyedCodec<>(KEY_ACTION, Codec.STRING), (e, s) -> e.action = s, e -> e.action)
                .addField(new KeyedCodec<>(KEY_TARGET, Codec.STRING), (e, s) -> e.target = s, e -> e.target)
                .build();

        private String action;
        private String target;
    }
}
