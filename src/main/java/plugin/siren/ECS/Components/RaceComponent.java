package plugin.siren.ECS.Components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.Races.PlayerRace;

/** A player's race and how many race changes they may still make. */
public class RaceComponent implements Component<EntityStore> {

    public static final BuilderCodec<RaceComponent> CODEC = BuilderCodec.builder(RaceComponent.class, RaceComponent::new)
            .append(new KeyedCodec<>("Race", Codec.STRING),
                    (component, value) -> component.raceId = value,
                    component -> component.raceId)
            .add()
            .append(new KeyedCodec<>("RaceChangesAvailable", Codec.INTEGER),
                    (component, value) -> component.raceChangesAvailable = value,
                    component -> component.raceChangesAvailable)
            .add()
            .build();

    private String raceId = PlayerRace.HUMAN.getId();
    // A fresh player gets one free choice (RaceManager.selectRace spends a change even for the first pick).
    private int raceChangesAvailable = 1;

    @Nullable
    private static volatile ComponentType<EntityStore, RaceComponent> TYPE;

    /** Called once by Cultivation with the type it registered for this component. */
    public static void init(@Nullable ComponentType<EntityStore, RaceComponent> type) {
        TYPE = type;
    }

    public static ComponentType<EntityStore, RaceComponent> getComponentType() {
        return TYPE;
    }

    public RaceComponent() {
    }

    public RaceComponent(RaceComponent other) {
        this.raceId = other.raceId;
        this.raceChangesAvailable = other.raceChangesAvailable;
    }

    @Nullable
    @Override
    public Component<EntityStore> clone() {
        return new RaceComponent(this);
    }

    /** The player's race; an id no longer registered falls back to Human. */
    @Nonnull
    public PlayerRace getRace() {
        PlayerRace race = PlayerRace.get(raceId);
        return race == null ? PlayerRace.HUMAN : race;
    }

    public void setRace(@Nonnull PlayerRace race) {
        this.raceId = race.getId();
    }

    public int getRaceChangesAvailable() {
        return raceChangesAvailable;
    }

    public void addRaceChangesAvailable(int count) {
        this.raceChangesAvailable = Math.max(0, raceChangesAvailable + count);
    }

    /** Spends one race change, never going below zero. */
    public void consumeRaceChange() {
        if (raceChangesAvailable > 0) raceChangesAvailable--;
    }
}
