/*
 * Prints a summary of the caller's sect as a series of colored messages. It starts with a header
 * carrying the name and optional abbreviation, then the roster against the configured maximum.
 * Next comes the hall chunk with its Qi bonus, or a no-hall line, and then the banner or a
 * no-banner line. After that it shows the technique taught to the caller, when one resolves, and
 * finally the sect score. It returns early with a message when sects are disabled or the caller
 * has no sect. Member names come from CultivationLeaderboard entries, with a shortened UUID string
 * as the fallback.
 */
package plugin.siren.Commands.Sect;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.SectBanner;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.Utils.CultivationLeaderboard;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

/**
 * {@code sect info} — print the caller's sect: roster, hall location, banner,
 * taught technique and score.
 */
public class SectInfoCmd extends AbstractPlayerCommand {
    public SectInfoCmd() {
        super("info", "server.commands.sect.info.desc");
        this.addAliases("i");
        requirePermission("cultivation.sect");
        this.setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        if (!SectManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.commands.sect.playerMsg.disabled"));
            return;
        }
        Sect sect = SectManager.getSectOf(playerRef.getUuid());
        if (sect == null) {
            playerRef.sendMessage(Text.of("server.commands.sect.playerMsg.notInSect"));
            return;
        }

        // The abbreviation is appended in brackets only when the sect has one; otherwise just the
        // name is shown.
        String banner = sect.hasAbbreviation() ? sect.getName() + " [" + sect.getAbbreviation() + "]" : sect.getName();
        playerRef.sendMessage(Text.of("server.commands.sect.info.playerMsg.header")
                .param("sect", banner).color("#F6D77B").bold(true));

        // Names are collected in the order getMemberUuids returns them.
        List<String> names = new ArrayList<>();
        for (String uuid : sect.getMemberUuids()) {
            // The fallback label is the first eight characters of the stored UUID string, or the
            // whole string when it is eight or shorter.
            String name = uuid.length() > 8 ? uuid.substring(0, 8) : uuid;
            // UUID.fromString throws IllegalArgumentException on a malformed string. The catch
            // then keeps the truncated label and skips the leader star for that member, because
            // the star check comes after the parse.
            try {
                CultivationLeaderboard.Entry e = CultivationLeaderboard.get(UUID.fromString(uuid));
                // A null leaderboard entry keeps the truncated label.
                if (e != null) name = e.username();
                // The leader check compares raw UUID strings, so the stored leader string must
                // match the member string exactly.
                if (sect.getLeaderUuid().equals(uuid)) name += " ★";
            } catch (IllegalArgumentException ignored) {
            }
            names.add(name);
        }
        // The count is the size of the member list and max comes from the sect config, so the
        // roster reads as count of max followed by the comma-joined names.
        playerRef.sendMessage(Text.of("server.commands.sect.info.playerMsg.members")
                .param("count", String.valueOf(sect.getMemberUuids().size()))
                .param("max", String.valueOf(Cultivation.getSectConfig().get().getSectMaxMembers()))
                .param("members", String.join(", ", names)).color("#E4D6B0"));

        if (sect.hasHall()) {
            playerRef.sendMessage(Text.of("server.commands.sect.info.playerMsg.hall")
                    .param("chunkX", String.valueOf(sect.getHallChunkX()))
                    .param("chunkZ", String.valueOf(sect.getHallChunkZ()))
                    .param("world", sect.getHallWorld())
                    .param("bonus", String.valueOf(Math.round(SectManager.getQiBonusPercent(playerRef.getUuid()))))
                    .color("#E4D6B0"));
        } else {
            playerRef.sendMessage(Text.of("server.commands.sect.info.playerMsg.noHall").color("#B9A97E"));
        }

        // Looks up the banner by the sect's banner id; a null result prints the noBanner line.
        SectBanner sectBanner = CultivationAPI.getSectBanner(sect.getBannerId());
        if (sectBanner != null) {
            playerRef.sendMessage(Text.of("server.commands.sect.info.playerMsg.banner")
                    .param("banner", sectBanner.getName()).color("#E4D6B0"));
        } else {
            playerRef.sendMessage(Text.of("server.commands.sect.info.playerMsg.noBanner").color("#B9A97E"));
        }

        // The technique the sect currently teaches the caller, if any.
        String teachable = SectManager.getTaughtTechnique(playerRef.getUuid());
        // A null taught id skips the lookup. An id that Technique.fromId turns into null also
        // omits this line, with no fallback message.
        Technique teachingTechnique = teachable == null ? null : Technique.fromId(teachable);
        if (teachingTechnique != null) {
            playerRef.sendMessage(Text.of("server.commands.sect.info.playerMsg.inscription")
                    .param("technique", teachingTechnique.toNameMessage()).color("#E4D6B0"));
        }

        // SectManager.score computes the score each time this runs.
        playerRef.sendMessage(Text.of("server.commands.sect.info.playerMsg.score")
                .param("score", String.valueOf(SectManager.score(sect))).color("#E4D6B0"));
    }
}
