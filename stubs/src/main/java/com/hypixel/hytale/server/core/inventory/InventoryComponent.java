/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * One section of a player's inventory, each its own component saved with the player: the hotbar
 * (9 slots, one active), storage (36), armor (4) and tools (4, one active when a tool is in use).
 */
public abstract class InventoryComponent implements Component<EntityStore> {
    ItemContainer inventory;

    protected InventoryComponent(int capacity) {
        this.inventory = new ItemContainer((short) capacity);
    }

    public ItemContainer getInventory() {
        return inventory;
    }

    /** The containers of those sections the entity has, as one container (hotbar first, ...). */
    @SafeVarargs
    public static ItemContainer getCombined(ComponentAccessor<EntityStore> accessor, Ref<EntityStore> ref,
                                            ComponentType<EntityStore, ? extends InventoryComponent>... types) {
        List<ItemContainer> parts = new ArrayList<>();
        for (ComponentType<EntityStore, ? extends InventoryComponent> type : types) {
            InventoryComponent section = accessor.getComponent(ref, type);
            if (section != null) parts.add(section.getInventory());
        }
        return new ItemContainer.CombinedItemContainer(parts);
    }

    @Override
    public abstract InventoryComponent clone();

    <T extends InventoryComponent> T copyInto(T copy) {
        copy.inventory = ItemContainer.CODEC.decode(ItemContainer.CODEC.encode(inventory));
        return copy;
    }

    private static <T extends InventoryComponent> BuilderCodec.Builder<T> codec(Class<T> type, java.util.function.Supplier<T> factory) {
        return BuilderCodec.builder(type, factory)
                .append(new KeyedCodec<>("Items", ItemContainer.CODEC), (c, v) -> c.inventory = v, c -> c.inventory).add();
    }

    public static class Hotbar extends InventoryComponent {
        private static final BuilderCodec<Hotbar> CODEC = codec(Hotbar.class, Hotbar::new)
                .append(new KeyedCodec<>("ActiveSlot", Codec.INTEGER), (c, v) -> c.activeSlot = v, c -> c.activeSlot).add().build();
        private static final ComponentType<EntityStore, Hotbar> TYPE =
                EntityStore.REGISTRY.registerComponent(Hotbar.class, "InventoryHotbar", CODEC);

        private int activeSlot;

        public Hotbar() {
            super(9);
        }

        public static ComponentType<EntityStore, Hotbar> getComponentType() {
            return TYPE;
        }

        public int getActiveSlot() {
            return activeSlot;
        }

        public void setActiveSlot(int activeSlot) {
            this.activeSlot = activeSlot;
        }

        @Nullable
        public ItemStack getActiveItem() {
            return getInventory().getItemStack((short) activeSlot);
        }

        @Override
        public Hotbar clone() {
            Hotbar copy = copyInto(new Hotbar());
            copy.activeSlot = activeSlot;
            return copy;
        }
    }

    public static class Storage extends InventoryComponent {
        private static final BuilderCodec<Storage> CODEC = codec(Storage.class, Storage::new).build();
        private static final ComponentType<EntityStore, Storage> TYPE =
                EntityStore.REGISTRY.registerComponent(Storage.class, "InventoryStorage", CODEC);

        public Storage() {
            super(36);
        }

        public static ComponentType<EntityStore, Storage> getComponentType() {
            return TYPE;
        }

        @Override
        public Storage clone() {
            return copyInto(new Storage());
        }
    }

    public static class Armor extends InventoryComponent {
        private static final BuilderCodec<Armor> CODEC = codec(Armor.class, Armor::new).build();
        private static final ComponentType<EntityStore, Armor> TYPE =
                EntityStore.REGISTRY.registerComponent(Armor.class, "InventoryArmor", CODEC);

        public Armor() {
            super(4);
        }

        public static ComponentType<EntityStore, Armor> getComponentType() {
            return TYPE;
        }

        @Override
        public Armor clone() {
            return copyInto(new Armor());
        }
    }

    public static class Tool extends InventoryComponent {
        private static final BuilderCodec<Tool> CODEC = codec(Tool.class, Tool::new)
                .append(new KeyedCodec<>("ActiveSlot", Codec.INTEGER), (c, v) -> c.activeSlot = v, c -> c.activeSlot).add()
                .append(new KeyedCodec<>("UsingToolsItem", Codec.BOOLEAN), (c, v) -> c.usingToolsItem = v, c -> c.usingToolsItem).add()
                .build();
        private static final ComponentType<EntityStore, Tool> TYPE =
                EntityStore.REGISTRY.registerComponent(Tool.class, "InventoryTool", CODEC);

        private int activeSlot;
        private boolean usingToolsItem;

        public Tool() {
            super(4);
        }

        public static ComponentType<EntityStore, Tool> getComponentType() {
            return TYPE;
        }

        public boolean isUsingToolsItem() {
            return usingToolsItem;
        }

        public void setUsingToolsItem(boolean usingToolsItem, int activeSlot) {
            this.usingToolsItem = usingToolsItem;
            this.activeSlot = activeSlot;
        }

        public int getActiveSlot() {
            return activeSlot;
        }

        @Nullable
        public ItemStack getActiveItem() {
            return getInventory().getItemStack((short) activeSlot);
        }

        @Override
        public Tool clone() {
            Tool copy = copyInto(new Tool());
            copy.setUsingToolsItem(usingToolsItem, activeSlot);
            return copy;
        }
    }
}
