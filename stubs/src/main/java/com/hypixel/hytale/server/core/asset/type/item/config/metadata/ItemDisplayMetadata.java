/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.asset.type.item.config.metadata;

import com.google.gson.Gson;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.server.core.Message;

import javax.annotation.Nullable;

/** The name and description an item stack shows in place of its item's own (metadata key "ItemDisplay"). */
public class ItemDisplayMetadata {
    /** A message as JSON through its fields (until Message has a codec of its own). */
    private static final Gson GSON = new Gson();
    private static final Codec<Message> MESSAGE = Codec.of(GSON::toJsonTree, json -> GSON.fromJson(json, Message.class));
    public static final BuilderCodec<ItemDisplayMetadata> CODEC = BuilderCodec.builder(ItemDisplayMetadata.class, ItemDisplayMetadata::new)
            .append(new KeyedCodec<>("Name", MESSAGE), ItemDisplayMetadata::setName, ItemDisplayMetadata::getName).add()
            .append(new KeyedCodec<>("Description", MESSAGE), ItemDisplayMetadata::setDescription, ItemDisplayMetadata::getDescription).add()
            .build();

    @Nullable
    private Message name;
    @Nullable
    private Message description;

    @Nullable
    public Message getName() {
        return name;
    }

    public void setName(@Nullable Message name) {
        this.name = name;
    }

    @Nullable
    public Message getDescription() {
        return description;
    }

    public void setDescription(@Nullable Message description) {
        this.description = description;
    }
}
