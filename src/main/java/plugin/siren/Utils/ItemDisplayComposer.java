/*
 * refresh reads the forge, refinement and Life-Bound stamps and drops any that carry no usable
 * tier or element. If none is left, it clears the display key. Otherwise it assembles the name as
 * an optional grade prefix, the item's own name, an optional element suffix and an optional
 * Life-Bound suffix, and puts one description line per stamp.
 */
package plugin.siren.Utils;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.item.config.metadata.ItemDisplayMetadata;
import com.hypixel.hytale.server.core.inventory.ItemStack;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.Forging.ForgeMetadata;
import plugin.siren.Utils.LifeBound.LifeBoundManager;
import plugin.siren.Utils.LifeBound.LifeBoundMetadata;
import plugin.siren.Utils.Refinement.RefinementManager;
import plugin.siren.Utils.Refinement.RefinementMetadata;

/**
 * Rebuilds an item's displayed name and description ({@code "ItemDisplay"} metadata) from every
 * cultivation stamp it carries - forging, refinement and Life-Bound - so the stamps never
 * overwrite one another's text. An item with none of them loses its display override.
 */
public final class ItemDisplayComposer {

    /** Metadata key of the composed display. */
    public static final String DISPLAY_KEY = "ItemDisplay";

    private ItemDisplayComposer() {
    }

    /** Returns a copy of {@code stack} whose display reflects its current stamps. */
    @Nonnull
    public static ItemStack refresh(@Nonnull ItemStack stack) {
        // An empty stack has no item to name, so the same instance comes back untouched.
        if (stack.isEmpty()) {
            return stack;
        }
        ForgeMetadata forge = stack.getFromMetadataOrNull(ForgeMetadata.KEYED_CODEC);
        RefinementMetadata refinement = RefinementManager.readMetadata(stack);
        LifeBoundMetadata lifeBound = LifeBoundManager.readMetadata(stack);
        // A tier of zero or below counts as no forge stamp, so such metadata adds neither a grade
        // prefix nor a description line.
        if (forge != null && forge.getTier() <= 0) forge = null;
        // A refinement needs both a positive tier and an element, because the element is
        // dereferenced below without a null check.
        if (refinement != null && (refinement.getTier() <= 0 || refinement.getElement() == null)) refinement = null;
        // With no stamp to show, null is written under the display key, so no composed name from
        // earlier stamps is left behind.
        if (forge == null && refinement == null && lifeBound == null) {
            return stack.withMetadata(DISPLAY_KEY, ItemDisplayMetadata.CODEC, null);
        }

        // Name parts are joined with no separator, so each space is added as its own raw " "
        // piece.
        List<Message> name = new ArrayList<>();
        List<Message> description = new ArrayList<>();
        if (forge != null) {
            name.add(Text.of(forge.getGrade().getTranslationKey()));
            name.add(Message.raw(" "));
            description.add(Text.of("server.cultivation.forging.item.description")
                    .param("tier", RefinementManager.getTierNumeral(forge.getTier()))
                    .param("grade", Text.of(forge.getGrade().getTranslationKey())));
        }
        // The item's own name always sits in the middle: grade and space before it, suffixes after
        // it.
        name.add(stack.getItem().getTranslationMessage());
        if (refinement != null) {
            DaoElement element = refinement.getElement();
            name.add(Text.of("server.cultivation.refinement.item.nameSuffix")
                    .param("element", Text.of(element.getTranslationKey()))
                    .param("tier", RefinementManager.getTierNumeral(refinement.getTier())));
            // The percent is rounded to a whole number, e.g. a 12.5 bonus shows as 13.
            description.add(Text.of("server.cultivation.refinement.item.description")
                    .param("element", Text.of(element.getTranslationKey()))
                    .param("tier", RefinementManager.getTierNumeral(refinement.getTier()))
                    .param("percent", String.valueOf(Math.round(RefinementManager.getDamageBonusPercent(refinement.getTier())))));
        }
        if (lifeBound != null) {
            // This space keeps the Life-Bound suffix apart from the item name or element suffix
            // before it.
            name.add(Message.raw(" "));
            name.add(LifeBoundManager.buildNameSuffix(lifeBound));
            description.add(LifeBoundManager.buildDescription(stack, lifeBound));
        }

        // Newlines go only between lines. One stamp gives one line, and three stamps give line,
        // newline, line, newline, line.
        List<Message> lines = new ArrayList<>();
        for (Message line : description) {
            if (!lines.isEmpty()) lines.add(Message.raw("\n"));
            lines.add(line);
        }
        ItemDisplayMetadata display = new ItemDisplayMetadata();
        display.setName(Message.join(name.toArray(Message[]::new)));
        display.setDescription(Message.join(lines.toArray(Message[]::new)));
        return stack.withMetadata(DISPLAY_KEY, ItemDisplayMetadata.CODEC, display);
    }
}
