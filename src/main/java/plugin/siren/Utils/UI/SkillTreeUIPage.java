/*
 * Builds and refreshes a per-player skill tree page on the server. build appends the page
 * document, the shared tab bar and the hint, then calls buildTree. buildTree clears the pip, halo,
 * node and decor layers and refills them from the skill registry and the player's
 * SkillTreeComponent, placing each node on a per-tier ellipse around a fixed center. Activating a
 * node sends its id back; handleDataEvent either hands navigation to CultivationNav or tries an
 * unlock through SkillTreeManager, messages the outcome and resends a rebuilt tree. Layer children
 * are addressed by index, so the append order and the index counters must stay in step.
 */
package plugin.siren.Utils.UI;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.PatchStyle;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.ECS.Components.SkillTreeComponent;
import plugin.siren.ECS.SkillTree.SkillNode;
import plugin.siren.ECS.SkillTree.SkillTreeBranch;
import plugin.siren.ECS.SkillTree.SkillTreeRegistry;
import plugin.siren.Utils.AdminBypass;
import plugin.siren.Utils.SkillTreeManager;
import plugin.siren.Utils.Text;

/**
 * Skill tree page. Nodes are laid out on elliptical tier rings around a center
 * medallion, joined by pip trails; activating a node tries to unlock it.
 */
public class SkillTreeUIPage extends InteractiveCustomUIPage<SkillTreeUIPage.SkillTreeEventData> {

    /**
     * Each path is passed through CultivationAPI.document together with the current palette before
     * it is appended.
     */
    private static final String DOCUMENT_PATH       = "Pages/Cultivation/SkillTreePage.ui";
    private static final String NODE_LOCKED_PATH    = "Pages/Cultivation/SkillTreeNodeLocked.ui";
    private static final String NODE_AVAILABLE_PATH = "Pages/Cultivation/SkillTreeNodeAvailable.ui";
    private static final String NODE_UNLOCKED_PATH  = "Pages/Cultivation/SkillTreeNodeUnlocked.ui";
    private static final String PIP_LOCKED_PATH     = "Pages/Cultivation/SkillTreePipLocked.ui";
    private static final String PIP_ACTIVE_PATH     = "Pages/Cultivation/SkillTreePipActive.ui";
    private static final String HALO_PATH           = "Pages/Cultivation/SkillTreeHalo.ui";
    private static final String MEDALLION_PATH      = "Pages/Cultivation/SkillTreeCenterMedallion.ui";

    /** Anchor-space center of the constellation. */
    private static final int CENTER_X = 1070;
    /**
     * Tier-1 nodes, and nodes whose prerequisite cannot be found, draw their pip trail from this
     * point.
     */
    private static final int CENTER_Y = 730;

    /** Tier radii on the X axis for tiers 1-4. */
    private static final int[] TIER_RADIUS_X = {170, 290, 410, 530};
    /** Tier radii on the Y axis for tiers 1-4. */
    private static final int[] TIER_RADIUS_Y = {130, 230, 330, 430};

    /**
     * Tiers 1 to 4 share this card size; widthForTier and heightForTier switch to the larger sizes
     * below from tier 5 outward.
     */
    private static final int NODE_WIDTH  = 76;
    private static final int NODE_HEIGHT = 34;

    /**
     * Connector pip drawn between parents and children.
     * Pips are placed evenly along every parent -&gt; child line and along the
     * per-tier rings linking neighbouring branches.
     */
    private static final int PIP_SIZE = 6;
    /** Target spacing between consecutive pips (anchor-space px). */
    private static final double PIP_SPACING = 26.0;
    /**
     * Bounds for the pip count: a segment shorter than 65 px (length/26 rounds below 3) still gets
     * 3 pips, and a segment of 351 px or more is capped at 14, so pips spread wider than
     * PIP_SPACING on long segments.
     */
    private static final int MIN_PIPS_PER_SEGMENT = 3;
    private static final int MAX_PIPS_PER_SEGMENT = 14;

    /** Outer halo (branch-color tint) drawn behind every node. */
    private static final int HALO_PAD = 3;

    /** Center medallion footprint (displays available points). */
    private static final int MEDALLION_WIDTH  = 120;
    private static final int MEDALLION_HEIGHT = 104;

    /** Tier-5 fork sits outside tier-4. */
    private static final int FORK_RADIUS_X = 610;
    /**
     * Also used by radiusXForTier/radiusYForTier for tier 5; the fork card size below applies
     * through widthForTier/heightForTier.
     */
    private static final int FORK_RADIUS_Y = 495;
    private static final int FORK_WIDTH    = 86;
    private static final int FORK_HEIGHT   = 42;

    /**
     * Tier-6 sits between the tier-5 fork and the tier-7 ring.
     */
    private static final int TIER6_RADIUS_X = 690;
    private static final int TIER6_RADIUS_Y = 560;
    private static final int TIER6_WIDTH    = 92;
    private static final int TIER6_HEIGHT   = 42;

    /**
     * Tier-7 ring sits outside tier-6.
     */
    private static final int TIER7_RADIUS_X = 900;
    private static final int TIER7_RADIUS_Y = 625;
    private static final int TIER7_WIDTH    = 98;
    private static final int TIER7_HEIGHT   = 46;

    /**
     * Tier-8 sits at the outermost ring.
     */
    private static final int TIER8_RADIUS_X = 1010;
    private static final int TIER8_RADIUS_Y = 700;
    private static final int TIER8_WIDTH    = 104;
    private static final int TIER8_HEIGHT   = 48;

    /**
     * The page can be dismissed by the player, and incoming event payloads are decoded with
     * SkillTreeEventData.CODEC.
     */
    public SkillTreeUIPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismiss, SkillTreeEventData.CODEC);
    }

    /**
     * Full first render: the page document first, so that the selectors set afterwards
     * (#HintLabel, #PointsLabel and the layers) exist when buildTree fills them.
     */
    @Override
    public void build(@Nonnull Ref<EntityStore> ref,
                      @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder,
                      @Nonnull Store<EntityStore> store) {
        // The palette may be null; buildTree and branchPatch accept null and fall back to the
        // default branch colors.
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));

        // Unified tab nav.
        PlayerRef navPlayerRef = store.getComponent(ref, PlayerRef.getComponentType());
        // The tab bar is only added for a valid player ref; the rest of the page still renders
        // without it.
        if (navPlayerRef != null && navPlayerRef.isValid()) {
            CultivationNav.build(commandBuilder, eventBuilder, navPlayerRef, "skilltree", palette);
        }

        commandBuilder.set("#HintLabel.Text", Text.of("server.customUI.cultivation.skilltree.hint"));

        // May be null; buildTree then shows 0 points and empty layers instead of failing.
        SkillTreeComponent skillTree = store.getComponent(ref, SkillTreeComponent.getComponentType());
        buildTree(commandBuilder, eventBuilder, skillTree, palette, AdminBypass.isActive(store, ref));
    }

    private void buildTree(@Nonnull UICommandBuilder commandBuilder,
                           @Nonnull UIEventBuilder eventBuilder,
                           @Nullable SkillTreeComponent skillTree,
                           @Nullable CultivationPalette palette,
                           boolean bypassing) {
        // Shared by the header label and the medallion; 0 when the player has no skill tree
        // component.
        int points = skillTree == null ? 0 : skillTree.getAvailablePoints();
        commandBuilder.set("#PointsLabel.Text",
                Text.of("server.customUI.cultivation.skilltree.points").param("points", points));

        // Wipe every layer.
        commandBuilder.clear("#PipLayer");
        commandBuilder.clear("#HaloLayer");
        commandBuilder.clear("#NodeLayer");
        commandBuilder.clear("#DecorLayer");

        // The points label has already been set at this point, so a player without the component
        // still sees 0 points.
        if (skillTree == null) return; // No skill tree component — leave the layers empty.

        // Place the center medallion (displays available points).
        commandBuilder.append("#DecorLayer", CultivationAPI.document(palette, MEDALLION_PATH));
        // The medallion is the first child appended after the clear, so it is #DecorLayer[0]; it
        // is centered on the constellation, giving left 1070 - 60 = 1010 and top 730 - 52 = 678.
        commandBuilder.setObject("#DecorLayer[0].Anchor",
                anchorAt(CENTER_X - MEDALLION_WIDTH / 2, CENTER_Y - MEDALLION_HEIGHT / 2,
                        MEDALLION_WIDTH, MEDALLION_HEIGHT));
        commandBuilder.set("#DecorLayer[0] #CenterPoints.Text", String.valueOf(points));

        // Pips, halos and nodes go to separate layers; halos and nodes share one index.
        int pipIndex = 0;
        // Each loop pass appends exactly one halo and one node, so a single counter addresses both
        // #HaloLayer[i] and #NodeLayer[i].
        int nodeIndex = 0;
        for (SkillNode node : SkillTreeRegistry.all()) {
            boolean unlocked = skillTree.isUnlocked(node.id());
            // A node that is already unlocked is never marked available; canUnlock receives the
            // admin bypass flag so the highlighting follows the same bypass as the check.
            boolean available = !unlocked && SkillTreeManager.canUnlock(skillTree, node, bypassing);

            // The trail runs from the parent's center (or the constellation center) to this node's
            // center.
            int[] from = parentPosition(node);
            int[] to = nodePosition(node);

            // —— Pips between parent and child ——————————————
            // Active pips when the node is unlocked, locked pips otherwise.
            String pipDocument = CultivationAPI.document(palette,
                    unlocked ? PIP_ACTIVE_PATH : PIP_LOCKED_PATH);
            // Returns the next free pip index, which carries over into the next segment and into
            // the ring loop below.
            pipIndex = appendPipSegment(commandBuilder, pipIndex, from, to, pipDocument);

            // Nodes with a second prerequisite get a second pip trail.
            SkillNode prereq2 = SkillTreeRegistry.getSecondPrerequisite(node);
            // The second trail reuses pipDocument, so it is lit by this node's unlocked state, not
            // by the second parent's state.
            if (prereq2 != null) {
                int[] parent2 = nodePosition(prereq2);
                pipIndex = appendPipSegment(commandBuilder, pipIndex, parent2, to, pipDocument);
            }

            // —— Node card document ————————————————————————————
            String nodeDocument;
            // Card state: unlocked takes precedence, then available; anything else uses the locked
            // card.
            if (unlocked)        nodeDocument = NODE_UNLOCKED_PATH;
            else if (available)  nodeDocument = NODE_AVAILABLE_PATH;
            else                 nodeDocument = NODE_LOCKED_PATH;

            int width  = widthForTier(node.tier());
            int height = heightForTier(node.tier());

            // Halo: HALO_PAD px bigger than the node on every side, tinted by branch
            // color. Lightened when unlocked, dimmed when locked.
            commandBuilder.append("#HaloLayer", CultivationAPI.document(palette, HALO_PATH));
            // For a tier-1 node of 76x34 at (1070, 600), the halo anchor is left 1070 - 38 - 3 =
            // 1029, top 600 - 17 - 3 = 580, size 82x40.
            String haloSelector = "#HaloLayer[" + nodeIndex + "]";
            commandBuilder.setObject(haloSelector + ".Anchor", anchorAt(
                    to[0] - width / 2 - HALO_PAD,
                    to[1] - height / 2 - HALO_PAD,
                    width + HALO_PAD * 2,
                    height + HALO_PAD * 2));
            commandBuilder.setObject(haloSelector + ".Background",
                    branchPatch(node.branch(), unlocked, available, palette));

            commandBuilder.append("#NodeLayer", CultivationAPI.document(palette, nodeDocument));
            String nodeSelector = "#NodeLayer[" + nodeIndex + "]";
            commandBuilder.setObject(nodeSelector + ".Anchor", anchorAt(
                    to[0] - width / 2,
                    to[1] - height / 2,
                    width,
                    height));
            // The label holds one line per bonus, as built by nodeLabel.
            commandBuilder.set(nodeSelector + ".Text", nodeLabel(node));
            // The tooltip shows the same bonus lines joined on one row, with each newline replaced
            // by two spaces.
            commandBuilder.set(nodeSelector + ".TooltipText",
                    Text.of("server.customUI.cultivation.skilltree.nodeTooltip")
                            .param("tier", node.tier())
                            .param("cost", node.pointCost())
                            .param("bonuses", nodeLabel(node).replace("\n", "  ")));
            // Activating the card sends {"Node": id}, which the codec decodes into
            // SkillTreeEventData.node for handleDataEvent.
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, nodeSelector,
                    new EventData().append("Node", node.id()));

            nodeIndex++;
        }

        // —— Rings at tiers 5, 6 and 7 ——
        // Each branch's outer slot ("B", or "B2" at tier 7) links to the next
        // branch's "A" slot ("A1" at tier 7), closing a ring per tier.
        SkillTreeBranch[] branches = SkillTreeBranch.values();
        // Ring segments are appended after all node trails, so their pips take the highest pip
        // indices.
        for (int tier : new int[]{5, 6, 7}) {
            String outerFromPath = tier == 7 ? "B2" : "B";
            String outerToPath   = tier == 7 ? "A1" : "A";
            // The modulo wraps the last branch back to the first, which closes each ring.
            for (int i = 0; i < branches.length; i++) {
                SkillNode from = SkillTreeRegistry.get(SkillTreeRegistry.forkNodeId(branches[i], tier, outerFromPath));
                SkillNode to   = SkillTreeRegistry.get(SkillTreeRegistry.forkNodeId(branches[(i + 1) % branches.length], tier, outerToPath));
                // Skips ring segments whose fork ids are not in the registry, without drawing
                // anything.
                if (from == null || to == null) continue;
                int[] fp = nodePosition(from);
                int[] tp = nodePosition(to);
                // A ring segment lights only when both of its ends are unlocked.
                boolean ringUnlocked = skillTree.isUnlocked(from.id()) && skillTree.isUnlocked(to.id());
                String pipDocument = CultivationAPI.document(palette,
                        ringUnlocked ? PIP_ACTIVE_PATH : PIP_LOCKED_PATH);
                pipIndex = appendPipSegment(commandBuilder, pipIndex, fp, tp, pipDocument);
            }
        }
    }

    /**
     * Paint pips evenly along a single segment .. used for both parent-&gt;child
     * connectors AND for the tier-5/6/7 rings.
     *
     * @return the next free pip index after this segment.
     */
    private static int appendPipSegment(@Nonnull UICommandBuilder commandBuilder,
                                        int pipIndex,
                                        int[] from,
                                        int[] to,
                                        String pipDocument) {
        // The pip count is length / 26, rounded and clamped. From the center (1070, 730) to (1070,
        // 600), the length is 130, which gives 5 pips at t = 1/6 to 5/6; the first pip lands at y
        // = round(730 - 130/6) = 708. Both endpoints are left out, so pips never sit on node
        // centers. A zero-length segment still places 3 pips at the same point.
        int deltaX = to[0] - from[0];
        int deltaY = to[1] - from[1];
        double length = Math.sqrt((double) deltaX * deltaX + (double) deltaY * deltaY);
        int pips = Math.max(MIN_PIPS_PER_SEGMENT,
                Math.min(MAX_PIPS_PER_SEGMENT, (int) Math.round(length / PIP_SPACING)));
        for (int step = 1; step <= pips; step++) {
            // The step is divided by pips + 1, not pips, so that the last pip stops short of the
            // target node.
            float t = (float) step / (pips + 1);
            int x = Math.round(from[0] + deltaX * t);
            int y = Math.round(from[1] + deltaY * t);
            commandBuilder.append("#PipLayer", pipDocument);
            commandBuilder.setObject("#PipLayer[" + pipIndex + "].Anchor",
                    anchorAt(x - PIP_SIZE / 2, y - PIP_SIZE / 2, PIP_SIZE, PIP_SIZE));
            pipIndex++;
        }
        return pipIndex;
    }

    /** Tinted halo patch — lightened on unlocked, dimmed on locked. */
    private static PatchStyle branchPatch(SkillTreeBranch branch,
                                          boolean unlocked,
                                          boolean available,
                                          @Nullable CultivationPalette palette) {
        // The branch default is the base color; a palette with halos may replace it, passing the
        // default in as its fallback.
        int rgb = defaultBranchColor(branch);
        if (palette != null && palette.hasHalos()) {
            rgb = palette.getHalo(branch, rgb);
        }
        // Available nodes keep the base color: unlocked nodes are lightened by 30% and locked ones
        // dimmed to 35%. Lightening 0xC4453C gives 0xD57C76.
        if (unlocked) {
            rgb = lighten(rgb, 0.30f);
        } else if (!available) {
            rgb = dim(rgb, 0.35f);
        }
        // Channels stay within 0 to 255 after dim or lighten, so the value formats as exactly six
        // hex digits.
        return new PatchStyle().setColor(Value.of(String.format("#%06X", rgb)));
    }

    /** Defaults so a node always has a tint even without a palette. */
    private static int defaultBranchColor(SkillTreeBranch branch) {
        return switch (branch) {
            case VITALITY   -> 0xC4453C;
            case RESILIENCE -> 0x3FA8B8;
            case MIGHT      -> 0xCC7A29;
            case WARDING    -> 0x5B7FBF;
            case INSIGHT    -> 0xD9A63E;
            case HARMONY    -> 0x5FBFA0;
            case SWIFTNESS  -> 0x62B8E8;
            case ENDURANCE  -> 0x9BA83A;
            case SPIRIT     -> 0x9B6BD1;
        };
    }

    /**
     * Scales each channel toward black, truncating: red 196 at 0.35 becomes 68.
     */
    private static int dim(int rgb, float factor) {
        int r = (int) (((rgb >> 16) & 0xFF) * factor);
        int g = (int) (((rgb >> 8)  & 0xFF) * factor);
        int b = (int) ((rgb & 0xFF) * factor);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Moves each channel the given fraction of its distance to 255, truncating: red 196 at 0.30
     * gains 17 and becomes 213.
     */
    private static int lighten(int rgb, float factor) {
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8)  & 0xFF;
        int b = rgb & 0xFF;
        r += (int) ((255 - r) * factor);
        g += (int) ((255 - g) * factor);
        b += (int) ((255 - b) * factor);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Any tier above 7 gets the tier-8 size, as in heightForTier and the radius methods.
     */
    private static int widthForTier(int tier) {
        if (tier <= 4) return NODE_WIDTH;
        if (tier == 5) return FORK_WIDTH;
        if (tier == 6) return TIER6_WIDTH;
        if (tier == 7) return TIER7_WIDTH;
        return TIER8_WIDTH;
    }

    private static int heightForTier(int tier) {
        if (tier <= 4) return NODE_HEIGHT;
        if (tier == 5) return FORK_HEIGHT;
        if (tier == 6) return TIER6_HEIGHT;
        if (tier == 7) return TIER7_HEIGHT;
        return TIER8_HEIGHT;
    }

    /**
     * The resulting label is reused in the tooltip with its newlines flattened.
     */
    private static String nodeLabel(SkillNode node) {
        // Multi-stat nodes get one short line per stat so the player can read
        // what the node grants without opening a tooltip.
        StringBuilder label = new StringBuilder();
        for (SkillNode.StatBonus bonus : node.bonuses()) {
            if (label.length() > 0) label.append('\n');
            String code = switch (bonus.stat()) {
                case HEALTH             -> "HP";
                case MANA               -> "MP";
                case STAMINA            -> "STA";
                case BREATH             -> "BRE";
                case MOVE_SPEED_PERCENT -> "SPD";
                case DAMAGE_PERCENT     -> "DMG";
                case QI_GAIN_PERCENT    -> "QI";
                case RITUAL_SPEED_PERCENT       -> "RIT";
                case DAMAGE_REDUCTION_PERCENT   -> "DEF";
                case QI_COST_REDUCTION_PERCENT  -> "QCR";
                case LIFEBOUND_XP_GAIN_PERCENT  -> "LBX";
                case VEIN_DRAIN_RADIUS          -> "RAD";
            };
            float amount = bonus.amount();
            // Whole amounts drop the fraction: 5.0 shows as "5", while 2.5 stays "2.5".
            String amountText = amount == Math.floor(amount) ? String.valueOf((int) amount) : String.valueOf(amount);
            label.append(code).append(" +").append(amountText)
                    .append(bonus.stat().isPercent() ? "%" : "");
        }
        return label.toString();
    }

    /**
     * Tiers 1 to 4 index TIER_RADIUS_X with tier - 1, so the tier must be at least 1 here; the
     * same holds in radiusYForTier.
     */
    private static int radiusXForTier(int tier) {
        if (tier <= 4) return TIER_RADIUS_X[tier - 1];
        if (tier == 5) return FORK_RADIUS_X;
        if (tier == 6) return TIER6_RADIUS_X;
        if (tier == 7) return TIER7_RADIUS_X;
        return TIER8_RADIUS_X;
    }

    private static int radiusYForTier(int tier) {
        if (tier <= 4) return TIER_RADIUS_Y[tier - 1];
        if (tier == 5) return FORK_RADIUS_Y;
        if (tier == 6) return TIER6_RADIUS_Y;
        if (tier == 7) return TIER7_RADIUS_Y;
        return TIER8_RADIUS_Y;
    }

    private static int[] nodePosition(SkillNode node) {
        // The node's own offset is added to its branch angle, which spreads siblings of the same
        // branch around the ring.
        int angle = node.branch().getAngleDegrees() + node.angleOffsetDegrees();
        return pointAt(angle, radiusXForTier(node.tier()), radiusYForTier(node.tier()));
    }

    private static int[] parentPosition(SkillNode node) {
        // Tier-1 nodes always trail from the center, even if they have a prerequisite.
        if (node.tier() <= 1) return new int[]{CENTER_X, CENTER_Y};
        SkillNode prereq = SkillTreeRegistry.getPrerequisite(node);
        return prereq == null ? new int[]{CENTER_X, CENTER_Y} : nodePosition(prereq);
    }

    private static int[] pointAt(int branchAngleDegrees, int radiusX, int radiusY) {
        // Subtracting 90 puts angle 0 at the top of the ellipse (y = CENTER_Y - radiusY) and angle
        // 90 at the right (x = CENTER_X + radiusX), with angles increasing clockwise on screen.
        double angleRad = Math.toRadians(branchAngleDegrees - 90);
        int x = CENTER_X + (int) Math.round(radiusX * Math.cos(angleRad));
        int y = CENTER_Y + (int) Math.round(radiusY * Math.sin(angleRad));
        return new int[]{x, y};
    }

    /**
     * Anchors are absolute in the same anchor space as CENTER_X and CENTER_Y: a top-left corner
     * plus a size.
     */
    private static Anchor anchorAt(int left, int top, int width, int height) {
        Anchor anchor = new Anchor();
        anchor.setLeft(Value.of(left));
        anchor.setTop(Value.of(top));
        anchor.setWidth(Value.of(width));
        anchor.setHeight(Value.of(height));
        return anchor;
    }

    /**
     * Navigation takes precedence: a payload carrying Nav is never treated as an unlock, even if
     * Node is also set.
     */
    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref,
                                @Nonnull Store<EntityStore> store,
                                @Nonnull SkillTreeEventData data) {
        // Navigation event -> switch sub-page.
        if (data.nav != null) {
            PlayerRef navPlayerRef = store.getComponent(ref, PlayerRef.getComponentType());
            if (navPlayerRef != null) {
                CultivationNav.open(store, ref, navPlayerRef, data.nav);
            }
            return;
        }

        // Events with neither field set are ignored.
        if (data.node == null) return;

        SkillTreeComponent skillTree = store.getComponent(ref, SkillTreeComponent.getComponentType());
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (skillTree == null || playerRef == null || !playerRef.isValid()) return;

        // Only success, a missing prerequisite and too few points get a chat message; any other
        // result is silent, but the tree is still redrawn.
        SkillTreeManager.UnlockResult result = SkillTreeManager.unlockNode(store, ref, skillTree, data.node);
        switch (result) {
            case SUCCESS -> playerRef.sendMessage(Text.of("server.customUI.cultivation.skilltree.playerMsg.unlocked"));
            case PREREQUISITE_MISSING -> playerRef.sendMessage(Text.of("server.customUI.cultivation.skilltree.playerMsg.prerequisiteMissing"));
            case INSUFFICIENT_POINTS -> playerRef.sendMessage(Text.of("server.customUI.cultivation.skilltree.playerMsg.insufficientPoints"));
            default -> {}
        }

        // Fresh builders hold only the tree rebuild (points, layers and node bindings); the page
        // document and tab bar from build are not resent.
        UICommandBuilder cb = new UICommandBuilder();
        UIEventBuilder eb = new UIEventBuilder();
        buildTree(cb, eb, skillTree, CultivationAPI.getPalette(store, ref), AdminBypass.isActive(store, ref));
        sendUpdate(cb, eb, false);
    }

    /**
     * Decoded from the event payload; either field may be absent, and handleDataEvent checks nav
     * first, then node.
     */
    public static class SkillTreeEventData {
        static final String KEY_NODE = "Node";
        public static final BuilderCodec<SkillTreeEventData> CODEC = BuilderCodec.builder(SkillTreeEventData.class, SkillTreeEventData::new)
                .addField(new KeyedCodec<>(KEY_NODE, Codec.STRING), (e, s) -> e.node = s, e -> e.node)
                .addField(new KeyedCodec<>("Nav", Codec.STRING), (e, s) -> e.nav = s, e -> e.nav)
                .build();

        /**
         * Node id from the Activating binding; the value is passed to SkillTreeManager.unlockNode
         * unchanged.
         */
        private String node;
        /** Sub-page navigation target; when present, the event is handed to {@link CultivationNav}. */
        private String nav;
    }
}
