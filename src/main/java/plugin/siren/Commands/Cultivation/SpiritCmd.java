/*
 * Gives the spirit collection one nurture subcommand that spends the sender's banked Qi on the
 * spirit of the weapon they hold. It checks in order: an awakened spirit owned by the sender, a
 * level below the configured maximum, a finished cooldown, then some Qi to offer.
 * WeaponSpiritManager.nurture returns a new stack. The Qi charged is read back from how far that
 * stack's nurture total rose, not from the amount offered. The new stack then replaces the old one
 * in its slot.
 */
package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractCommandCollection;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.Utils.Config.WeaponSpiritConfig;
import plugin.siren.Utils.LifeBound.LifeBoundManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.WeaponSpirit.WeaponSpiritManager;

/**
 * {@code /cultivation spirit nurture <qi>} — feeds banked Qi to the awakened spirit of the weapon in hand.
 */
public class SpiritCmd extends AbstractCommandCollection {

    public SpiritCmd() {
        super("spirit", "server.commands.cultivation.spirit.desc");
        addSubCommand(new NurtureCmd());
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    private static final class NurtureCmd extends AbstractPlayerCommand {
        private final RequiredArg<Float> qiArg =
                withRequiredArg("qi", "server.commands.cultivation.spirit.nurture.arg.qi.desc", ArgTypes.FLOAT);

        NurtureCmd() {
            super("nurture", "server.commands.cultivation.spirit.nurture.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // The config is read once per run, so the max level, cooldown and nurture all use the
            // same values.
            WeaponSpiritConfig config = Cultivation.getWeaponSpiritConfig().get();
            LifeBoundManager.HeldItemLocation held = LifeBoundManager.locateHeldItem(store, ref);
            // Weapon is null when nothing is held. Not awakened or not owned by the sender both
            // give the noSpirit reply.
            ItemStack weapon = held == null ? null : held.stack();
            if (!WeaponSpiritManager.isAwakened(weapon) || !WeaponSpiritManager.isOwner(weapon, playerRef)) {
                playerRef.sendMessage(Text.of("server.cultivation.weaponSpirit.playerMsg.noSpirit"));
                return;
            }
            if (WeaponSpiritManager.getLevel(weapon) >= config.getWeaponSpiritMaxLevel()) {
                playerRef.sendMessage(Text.of("server.cultivation.weaponSpirit.playerMsg.mature"));
                return;
            }
            float cooldown = WeaponSpiritManager.getNurtureCooldownRemainingSeconds(weapon, config);
            // The remaining seconds are rounded up for display, so 2.3 s left reads as 3.
            if (cooldown > 0f) {
                playerRef.sendMessage(Text.of("server.cultivation.weaponSpirit.playerMsg.cooldown")
                        .param("seconds", String.valueOf((int) Math.ceil(cooldown))));
                return;
            }
            CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
            // The offer is capped at banked Qi: asking 500 with 120 banked offers 120. A missing
            // component, an empty bank, or a zero or negative argument all end at noQi.
            float offered = cultivation == null ? 0f : Math.min(qiArg.get(commandContext), cultivation.getQi());
            if (offered <= 0f) {
                playerRef.sendMessage(Text.of("server.cultivation.weaponSpirit.playerMsg.noQi"));
                return;
            }

            float before = WeaponSpiritManager.readMetadata(weapon).getNurtureTotal();
            ItemStack nurtured = WeaponSpiritManager.nurture(weapon, playerRef, offered, config);
            // The same instance coming back is treated as nurture having done nothing, so no Qi is
            // charged.
            if (nurtured == weapon) {
                playerRef.sendMessage(Text.of("server.cultivation.weaponSpirit.playerMsg.noSpirit"));
                return;
            }
            // Charging the rise in nurture total means only Qi actually absorbed is deducted: a
            // total going from 40 to 100 costs 60, even if 120 was offered. Cultivation is
            // non-null here because offered > 0 required it.
            float spent = WeaponSpiritManager.readMetadata(nurtured).getNurtureTotal() - before;
            cultivation.setQi(cultivation.getQi() - spent);
            held.container().replaceItemStackInSlot(held.slot(), weapon, nurtured);
            // The message shows spent rounded to the nearest whole Qi, while the deduction above
            // keeps the exact float.
            playerRef.sendMessage(Text.of("server.cultivation.weaponSpirit.playerMsg.nurtured")
                    .param("qi", String.valueOf(Math.round(spent))));
        }
    }
}
