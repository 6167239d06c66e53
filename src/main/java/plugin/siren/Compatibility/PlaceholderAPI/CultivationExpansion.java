/*
 * Turns a player's cultivation data into PlaceholderAPI text under the "cultivation" identifier,
 * and adds relational placeholders that compare two players. A single-player request is lowercased
 * and first tried as a leaderboard key. It is then tried as a sect key, which needs only the UUID.
 * Only after that is it resolved against the player's entity store and CultivationComponent. The
 * helpers split the work by data source: the state component for rituals and qi flow, the chunk
 * under the player for spirit veins, and ranked leaderboard entries. Numbers go through number(),
 * so "1500.0" prints as "1500" and other values round to two decimals.
 */
package plugin.siren.Compatibility.PlaceholderAPI;

import at.helpch.placeholderapi.PlaceholderAPI;
import at.helpch.placeholderapi.expansion.PlaceholderExpansion;
import at.helpch.placeholderapi.expansion.Relational;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.SkillTreeComponent;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.ECS.Dao.CultivationPath;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.ECS.Races.PlayerRace;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;
import plugin.siren.Utils.CultivationLeaderboard;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Duel.DuelManager;
import plugin.siren.Utils.Dwelling.Dwelling;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.SpiritVeinManager;

/**
 * Relational adds the two-player request overload, whose keys are matched separately from the
 * single-player ones.
 */
public final class CultivationExpansion extends PlaceholderExpansion implements Relational {

    @Override
    public String getIdentifier() {
        return "cultivation";
    }

    @Override
    public String getAuthor() {
        return "Wrenfield";
    }

    @Override
    public String getVersion() {
        return Cultivation.getVersion();
    }

    @Override
    public boolean persist() {
        return true;
    }

    /**
     * Only advertises keys to PlaceholderAPI; resolution never reads this list. In the "<n>"
     * entries, n is a 1-based leaderboard position.
     */
    @Override
    public List<String> getPlaceholders() {
        return List.of(
                "%cultivation_realm%",
                "%cultivation_realm_key%",
                "%cultivation_realm_id%",
                "%cultivation_realm_index%",
                "%cultivation_stage%",
                "%cultivation_stage_key%",
                "%cultivation_stage_id%",
                "%cultivation_rank%",
                "%cultivation_level%",
                "%cultivation_max_level%",
                "%cultivation_is_max_level%",
                "%cultivation_qi%",
                "%cultivation_qi_required%",
                "%cultivation_qi_percent%",
                "%cultivation_qi_bar%",
                "%cultivation_ready%",
                "%cultivation_ready_type%",
                "%cultivation_meditating%",
                "%cultivation_ritual%",
                "%cultivation_ritual_percent%",
                "%cultivation_qi_flow%",
                "%cultivation_race%",
                "%cultivation_race_key%",
                "%cultivation_race_id%",
                "%cultivation_dao%",
                "%cultivation_dao_key%",
                "%cultivation_dao_id%",
                "%cultivation_has_dao%",
                "%cultivation_yin%",
                "%cultivation_yang%",
                "%cultivation_karma%",
                "%cultivation_path%",
                "%cultivation_path_key%",
                "%cultivation_path_id%",
                "%cultivation_skill_points%",
                "%cultivation_skill_debt%",
                "%cultivation_sect%",
                "%cultivation_in_sect%",
                "%cultivation_sect_rank%",
                "%cultivation_sect_rank_id%",
                "%cultivation_sect_members%",
                "%cultivation_sect_motto%",
                "%cultivation_sect_has_hall%",
                "%cultivation_beast%",
                "%cultivation_has_beast%",
                "%cultivation_beast_level%",
                "%cultivation_beast_summoned%",
                "%cultivation_has_abode%",
                "%cultivation_abode_spring%",
                "%cultivation_vein_qi%",
                "%cultivation_vein_max%",
                "%cultivation_vein_percent%",
                "%cultivation_vein_tier%",
                "%cultivation_top_name_<n>%",
                "%cultivation_top_level_<n>%",
                "%cultivation_top_realm_<n>%",
                "%cultivation_top_qi_<n>%",
                "%rel_cultivation_same_sect%",
                "%rel_cultivation_sect_relation%",
                "%rel_cultivation_realm_difference%",
                "%rel_cultivation_higher_realm%",
                "%rel_cultivation_dueling%"
        );
    }

    /**
     * The order of lookups matters. Leaderboard keys need no player. Sect keys need only a UUID,
     * so they still work when the entity is not in a world. Every other key needs a live ref and a
     * CultivationComponent.
     */
    @Override
    public String onPlaceholderRequest(@Nullable PlayerRef player, String params) {
        if (params == null || params.isEmpty()) {
            return null;
        }

        // Locale.ROOT keeps matching independent of the server locale, so "REALM" and "realm" hit
        // the same case.
        String key = params.toLowerCase(Locale.ROOT);
        String leaderboard = leaderboard(key);
        if (leaderboard != null) {
            return leaderboard;
        }

        // For a missing or invalid player, every non-leaderboard key renders blank, whether it is
        // known or not.
        if (player == null || !player.isValid()) {
            return "";
        }
        Ref<EntityStore> ref = player.getReference();
        if (ref == null || !ref.isValid()) {
            // Without a valid entity ref only sect keys can answer; anything else gets null from
            // sect() and stays unresolved.
            return sect(player.getUuid(), key);
        }

        Store<EntityStore> store = ref.getStore();
        // Sect keys are answered before the component lookup, so they do not depend on the player
        // having a CultivationComponent.
        String sect = sect(player.getUuid(), key);
        if (sect != null) {
            return sect;
        }

        CultivationComponent cultivation = CultivationAPI.getCultivationComponent(store, ref);
        // When the component is absent, every remaining key, unknown ones included, returns ""
        // instead of null.
        if (cultivation == null) {
            return "";
        }

        return switch (key) {
            // Unlike the keys below, "realm" shows "" for a null realm; realm_key, realm_id,
            // realm_index and rank fall back to the first declared realm through realm().
            case "realm" -> CultivationAPI.getRealm(store, ref) == null ? "" : CultivationAPI.getRealm(store, ref).getDisplayName();
            case "realm_key" -> realm(store, ref).getTranslationKey();
            case "realm_id" -> realm(store, ref).name();
            // The ordinal is shifted to a 1-based value, so the first realm shows "1".
            case "realm_index" -> String.valueOf(realm(store, ref).ordinal() + 1);
            case "stage" -> cultivation.getStage().getDisplayName();
            case "stage_key" -> cultivation.getStage().getTranslationKey();
            case "stage_id" -> cultivation.getStage().name();
            // Joins the realm and stage display names with one space; the realm part also uses the
            // first-realm fallback.
            case "rank" -> realm(store, ref).getDisplayName() + " " + cultivation.getStage().getDisplayName();
            case "level" -> String.valueOf(CultivationAPI.getGlobalLevel(store, ref));
            case "max_level" -> String.valueOf(CultivationManager.getMaxGlobalLevel());
            case "is_max_level" -> PlaceholderAPI.booleanValue(CultivationAPI.isMaxLevel(store, ref));
            case "qi" -> number(CultivationAPI.getQi(store, ref));
            case "qi_required" -> {
                float required = CultivationAPI.getQiRequiredForNext(store, ref);
                // A requirement of Float.MAX_VALUE is shown as "-"
                yield required >= Float.MAX_VALUE ? "-" : number(required);
            }
            // qiFraction is already clamped to 0..1, so 250 of 1000 qi gives 0.25 and displays
            // "25".
            case "qi_percent" -> number(qiFraction(store, ref) * 100.0F);
            // The same fraction becomes a ten-slot bar: 0.25 rounds to 3 filled slots, giving
            // "|||.......".
            case "qi_bar" -> bar(qiFraction(store, ref));
            case "ready" -> PlaceholderAPI.booleanValue(
                    CultivationAPI.isReadyForBreakthrough(store, ref)
                            || CultivationAPI.isReadyForAdvancement(store, ref));
            // Breakthrough is checked first, so a player ready for both reports "breakthrough".
            case "ready_type" -> CultivationAPI.isReadyForBreakthrough(store, ref) ? "breakthrough"
                    : CultivationAPI.isReadyForAdvancement(store, ref) ? "advancement" : "";
            case "meditating" -> PlaceholderAPI.booleanValue(CultivationAPI.isMeditating(store, ref));

            case "ritual", "ritual_percent", "qi_flow" -> state(store, ref, key);
            case "race" -> CultivationAPI.getRace(store, ref).getDisplayName();
            // A null translation key renders as "" rather than the text "null".
            case "race_key" -> {
                PlayerRace race = CultivationAPI.getRace(store, ref);
                yield race.getTranslationKey() == null ? "" : race.getTranslationKey();
            }
            case "race_id" -> CultivationAPI.getRace(store, ref).getId();
            case "dao" -> {
                DaoElement element = CultivationAPI.getDaoElement(store, ref);
                // titleCase lowercases everything after the first character, so a constant shaped
                // like "ABC_DEF" shows as "Abc_def" with its underscore kept.
                yield element == null ? "" : titleCase(element.name());
            }
            case "dao_key" -> {
                DaoElement element = CultivationAPI.getDaoElement(store, ref);
                yield element == null ? "" : element.getTranslationKey();
            }
            case "dao_id" -> {
                DaoElement element = CultivationAPI.getDaoElement(store, ref);
                yield element == null ? "" : element.name();
            }
            case "has_dao" -> PlaceholderAPI.booleanValue(CultivationAPI.getDaoElement(store, ref) != null);
            case "yin" -> number(CultivationAPI.getYinPercent(store, ref));

            // Yang is the complement of yin, so a yin of 30.5 shows yang as "69.5".
            case "yang" -> number(100.0F - CultivationAPI.getYinPercent(store, ref));

            case "karma" -> number(CultivationAPI.getKarma(store, ref));

            // path() substitutes UNALIGNED for a null path, so all three path keys always produce
            // text.
            case "path" -> titleCase(path(store, ref).name());

            case "path_key" -> path(store, ref).getTranslationKey();

            case "path_id" -> path(store, ref).name();
            case "skill_points" -> String.valueOf(CultivationAPI.getAvailableSkillPoints(store, ref));
            case "skill_debt" -> {
                // Point debt is read straight from the SkillTreeComponent; a player without that
                // component shows "0".
                SkillTreeComponent skillTree = store.getComponent(ref, SkillTreeComponent.getComponentType());
                yield skillTree == null ? "0" : String.valueOf(skillTree.getPointDebt());
            }

            case "has_beast" -> PlaceholderAPI.booleanValue(CultivationAPI.getBeast(store, ref) != null);
            // When there is no beast, the beast keys show "", "0", or the boolean text for false.
            case "beast" -> {
                SpiritBeastComponent beast = CultivationAPI.getBeast(store, ref);
                yield beast == null ? "" : beast.getSpeciesRoleId();
            }
            case "beast_level" -> {
                SpiritBeastComponent beast = CultivationAPI.getBeast(store, ref);
                yield beast == null ? "0" : String.valueOf(beast.getGlobalLevel());
            }
            case "beast_summoned" -> {
                SpiritBeastComponent beast = CultivationAPI.getBeast(store, ref);
                yield PlaceholderAPI.booleanValue(beast != null && beast.isSummoned());
            }
            // Abodes are looked up by UUID, not through the entity store.
            case "has_abode" -> PlaceholderAPI.booleanValue(CultivationAPI.getAbode(player.getUuid()) != null);
            case "abode_spring" -> {
                Dwelling abode = CultivationAPI.getAbode(player.getUuid());
                yield abode == null ? "0" : number(abode.getSpringQi());
            }
            case "vein_qi", "vein_max", "vein_percent", "vein_tier" -> vein(store, ref, key);
            // Null reports the key as unhandled by this expansion.
            default -> null;
        };
    }

    /**
     * Any null or invalid participant makes every relational key unhandled. Each answer is
     * computed from the sender's point of view.
     */
    @Override
    public String onPlaceholderRequest(@Nullable PlayerRef sender, @Nullable PlayerRef other, String params) {
        if (params == null || sender == null || other == null || !sender.isValid() || !other.isValid()) {
            return null;
        }
        String key = params.toLowerCase(Locale.ROOT);
        return switch (key) {
            case "same_sect" -> {
                // Only the sender's sect is fetched, and the other player is tested for membership
                // in it.
                Sect senderSect = CultivationAPI.getSect(sender.getUuid());
                yield PlaceholderAPI.booleanValue(senderSect != null && senderSect.isMember(other.getUuid()));
            }
            case "sect_relation" -> {
                Sect senderSect = CultivationAPI.getSect(sender.getUuid());
                Sect otherSect = CultivationAPI.getSect(other.getUuid());
                if (senderSect == null || otherSect == null) {
                    yield "none";
                }
                // Sects are compared by name, ignoring case. Any two different sects count as
                // "rival", and "none" means at least one player has no sect.
                yield senderSect.getName().equalsIgnoreCase(otherSect.getName()) ? "same" : "rival";
            }
            case "dueling" -> {
                DuelManager.Duel duel = CultivationAPI.getDuel(sender.getUuid());
                // True only when the other player is the recorded opponent in the sender's duel.
                yield PlaceholderAPI.booleanValue(duel != null && other.getUuid().equals(duel.opponent()));
            }
            // Both keys compare global levels, not realm ordinals. If either player is outside a
            // world, levelOf returns null and the result is "".
            case "realm_difference", "higher_realm" -> {
                Integer senderLevel = levelOf(sender);
                Integer otherLevel = levelOf(other);
                if (senderLevel == null || otherLevel == null) {
                    yield "";
                }
                // The difference is sender minus other, so 40 against 55 gives "-15". higher_realm
                // is strict, so equal levels give false.
                yield key.equals("realm_difference")
                        ? String.valueOf(senderLevel - otherLevel)
                        : PlaceholderAPI.booleanValue(senderLevel > otherLevel);
            }
            default -> null;
        };
    }

    /**
     * The first switch fetches a sect only for sect keys, so other keys skip the lookup and fall
     * through to null. That null is what tells the caller to keep resolving.
     */
    @Nullable
    private String sect(UUID uuid, String key) {
        Sect sect = switch (key) {
            case "sect", "in_sect", "sect_rank", "sect_rank_id", "sect_members",
                    "sect_motto", "sect_has_hall" -> CultivationAPI.getSect(uuid);
            default -> null;
        };
        return switch (key) {
            case "sect" -> sect == null ? "" : sect.getName();
            case "in_sect" -> PlaceholderAPI.booleanValue(sect != null);
            case "sect_rank", "sect_rank_id" -> {
                if (sect == null) {
                    yield "";
                }
                // A switch expression over an enum with no default must cover every constant, so
                // the compiler rejects any rank added without a name here.
                String rank = switch (sect.rankOf(uuid)) {
                    case PATRIARCH -> "Patriarch";
                    case ELDER -> "Elder";
                    case INNER -> "Inner Disciple";
                    case OUTER -> "Outer Disciple";
                };
                // sect_rank_id is the lowercased display name with its space kept, so "Inner
                // Disciple" becomes "inner disciple".
                yield key.equals("sect_rank") ? rank : rank.toLowerCase(Locale.ROOT);
            }
            case "sect_members" -> sect == null ? "0" : String.valueOf(sect.getMemberUuids().size());
            case "sect_motto" -> sect == null ? "" : sect.getMotto();
            case "sect_has_hall" -> PlaceholderAPI.booleanValue(sect != null && sect.hasHall());
            default -> null;
        };
    }

    /**
     * Without a state component, "ritual" reports "none" and the numeric keys report "0".
     */
    private String state(Store<EntityStore> store, Ref<EntityStore> ref, String key) {
        CultivationStateComponent state = CultivationAPI.getCultivationStateComponent(store, ref);
        if (state == null) {
            return key.equals("ritual") ? "none" : "0";
        }
        return switch (key) {
            case "ritual" -> state.isBreakthroughAttempting() ? "breakthrough"
                    : state.isAdvancementAttempting() ? "advancement" : "none";
            // Progress is elapsed seconds over the required duration, capped at 100. For example,
            // 12 of 30 seconds gives "40". A non-positive duration yields 0 instead of dividing by
            // it. Breakthrough takes precedence over advancement.
            case "ritual_percent" -> {
                CultivationComponent cultivation = CultivationAPI.getCultivationComponent(store, ref);
                if (cultivation == null) {
                    yield "0";
                }
                if (state.isBreakthroughAttempting()) {
                    float required = CultivationManager.getBreakthroughDurationSeconds(store, ref, cultivation);
                    yield number(required <= 0.0F ? 0.0F : Math.min(100.0F, state.getBreakthroughProgressSeconds() / required * 100.0F));
                }
                if (state.isAdvancementAttempting()) {
                    float required = CultivationManager.getAdvancementDurationSeconds(store, ref, cultivation);
                    yield number(required <= 0.0F ? 0.0F : Math.min(100.0F, state.getAdvancementProgressSeconds() / required * 100.0F));
                }
                yield "0";
            }
            case "qi_flow" -> number(state.getQiFlowPerSecond());
            default -> null;
        };
    }

    /**
     * Reads the spirit vein of the chunk the player stands in. A missing transform or world makes
     * every vein key "0", including vein_tier.
     */
    private String vein(Store<EntityStore> store, Ref<EntityStore> ref, String key) {
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        World world = store.getExternalData().getWorld();
        if (transform == null || world == null) {
            return "0";
        }
        // Math.floor before the int cast maps negative positions correctly: x = -0.5 lands in
        // block -1, whereas plain truncation would give 0 and could pick the wrong chunk.
        SpiritVeinManager.VeinReading reading = CultivationAPI.readSpiritVein(world,
                ChunkUtil.chunkCoordinate((int) Math.floor(transform.getPosition().x)),
                ChunkUtil.chunkCoordinate((int) Math.floor(transform.getPosition().z)));

        return switch (key) {
            case "vein_qi" -> number(reading.qi());
            case "vein_max" -> number(reading.maxQi());
            case "vein_percent" -> number(reading.ratio() * 100.0F);
            // Tier 1 is "Rich" and tier 2 is "Dragon"; any other tier value falls back to
            // "Normal".
            case "vein_tier" -> switch (reading.tier()) {
                case 1 -> "Rich";
                case 2 -> "Dragon";
                default -> "Normal";
            };
            default -> null;
        };
    }

    /**
     * Parses keys of the form "top_<field>_<n>". Malformed keys return null so
     * onPlaceholderRequest goes on to the other lookups.
     */
    @Nullable
    private String leaderboard(String key) {
        if (!key.startsWith("top_")) {
            return null;
        }
        int lastUnderscore = key.lastIndexOf('_');
        // This rejects a key with no field, such as "top_5": its last underscore sits at index 3,
        // which equals "top".length().
        if (lastUnderscore <= "top".length()) {
            return null;
        }
        int position;
        try {
            // Everything after the last underscore must be an integer. For "top_name_3" this gives
            // position 3 and, below, field "name".
            position = Integer.parseInt(key.substring(lastUnderscore + 1));
        } catch (NumberFormatException notANumber) {
            return null;
        }
        if (position < 1) {
            return null;
        }

        String field = key.substring("top_".length(), lastUnderscore);
        List<CultivationLeaderboard.Entry> top = CultivationLeaderboard.top(position);
        // Only the first position entries are fetched, and the last one is used. If fewer players
        // are ranked, the key shows "" even when the field is unknown.
        if (top.size() < position) {
            return "";
        }
        CultivationLeaderboard.Entry entry = top.get(position - 1);
        CultivationRealm[] realms = CultivationRealm.values();
        CultivationStage[] stages = CultivationStage.values();
        return switch (field) {
            case "name" -> entry.username();
            case "level" -> String.valueOf(entry.level());
            // Stored ordinals are bounds-checked against the current enum values, so an
            // out-of-range ordinal shows "" instead of throwing.
            case "realm" -> entry.realmOrdinal() >= 0 && entry.realmOrdinal() < realms.length
                    ? realms[entry.realmOrdinal()].getDisplayName() : "";
            case "stage" -> entry.stageOrdinal() >= 0 && entry.stageOrdinal() < stages.length
                    ? stages[entry.stageOrdinal()].getDisplayName() : "";
            case "qi" -> number(entry.qi());
            default -> null;
        };
    }

    /**
     * A null realm falls back to the first declared realm, which is why the realm keys never fail
     * on a player without one.
     */
    private static CultivationRealm realm(Store<EntityStore> store, Ref<EntityStore> ref) {
        CultivationRealm realm = CultivationAPI.getRealm(store, ref);
        return realm == null ? CultivationRealm.values()[0] : realm;
    }

    private static CultivationPath path(Store<EntityStore> store, Ref<EntityStore> ref) {
        CultivationPath path = CultivationAPI.getPath(store, ref);
        return path == null ? CultivationPath.UNALIGNED : path;
    }

    /**
     * A required amount that is non-positive or Float.MAX_VALUE means there is no next threshold.
     * In that case the bar is full at max level and empty otherwise. Any other ratio is clamped to
     * 0..1.
     */
    private static float qiFraction(Store<EntityStore> store, Ref<EntityStore> ref) {
        float required = CultivationAPI.getQiRequiredForNext(store, ref);
        if (required <= 0.0F || required >= Float.MAX_VALUE) {
            return CultivationAPI.isMaxLevel(store, ref) ? 1.0F : 0.0F;
        }
        return Math.max(0.0F, Math.min(1.0F, CultivationAPI.getQi(store, ref) / required));
    }

    /**
     * Returns null when the player's entity is not in a world; the relational level keys turn this
     * into "".
     */
    @Nullable
    private static Integer levelOf(PlayerRef playerRef) {
        Ref<EntityStore> ref = playerRef.getReference();
        if (ref == null || !ref.isValid()) {
            return null;
        }
        return CultivationAPI.getGlobalLevel(ref.getStore(), ref);
    }

    /**
     * The first character is kept as is and the rest is lowercased; an empty string is returned
     * unchanged.
     */
    private static String titleCase(String constant) {
        if (constant.isEmpty()) {
            return constant;
        }
        return constant.charAt(0) + constant.substring(1).toLowerCase(Locale.ROOT);
    }

    /**
     * Clamps the fraction, then fills round(fraction × 10) of ten slots with "|" and the remaining
     * slots with ".".
     */
    private static String bar(float fraction) {
        int filled = Math.round(Math.max(0.0F, Math.min(1.0F, fraction)) * 10.0F);
        return "|".repeat(filled) + ".".repeat(10 - filled);
    }

    /**
     * Whole, finite values print without a fraction, so 42.0 gives "42". Others are rounded to two
     * places, so 3.14159 becomes 314 hundredths and prints "3.14". Infinities are excluded from
     * the long cast.
     */
    private static String number(float value) {
        if (value == Math.rint(value) && !Float.isInfinite(value)) {
            return String.valueOf((long) value);
        }
        return String.valueOf(Math.round(value * 100.0F) / 100.0F);
    }
}
