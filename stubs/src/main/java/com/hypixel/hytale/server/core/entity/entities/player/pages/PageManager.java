/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.google.gson.JsonObject;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIState;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Arrays;

import javax.annotation.Nullable;

/** The custom page a player has open (at most one), and the events its elements send. */
public class PageManager {
    private final PlayerRef owner;
    @Nullable
    private CustomUIPage page;
    @Nullable
    private UIState state;
    @Nullable
    private Ref<EntityStore> ref;
    @Nullable
    private Store<EntityStore> store;

    public PageManager(PlayerRef owner) {
        this.owner = owner;
    }

    /** Opens the page in place of any open one: builds it and shows its documents and values. */
    public synchronized void openCustomPage(Ref<EntityStore> ref, Store<EntityStore> store, CustomUIPage page) {
        if (this.page != null) this.page.manager = null;
        this.page = null;
        this.state = null;
        UIState shown = new UIState("page", owner.getUsername());
        UICommandBuilder commands = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        page.build(ref, commands, events, store);
        shown.apply(commands, events, true);
        page.manager = this;
        this.page = page;
        this.state = shown;
        this.ref = ref;
        this.store = store;
    }

    @Nullable
    public synchronized CustomUIPage getCustomPage() {
        return page;
    }

    /** Closes the open page, as when the player dismisses it. */
    public synchronized void closeCustomPage() {
        if (page != null) close(page);
    }

    synchronized void update(CustomUIPage from, @Nullable UICommandBuilder commands, @Nullable UIEventBuilder events, boolean clear) {
        if (from == page && state != null) state.apply(commands, events, clear);
    }

    synchronized void rebuild(CustomUIPage from) {
        if (from == page && ref != null && store != null) openCustomPage(ref, store, from);
    }

    synchronized void close(CustomUIPage from) {
        if (from != page) return;
        HytaleServer.print("[page " + owner.getUsername() + "] closed");
        from.manager = null;
        page = null;
        state = null;
    }

    /** The console's ":click #Selector [value]": sends the event bound to that element, on the world thread. */
    public void handleClick(String selector, @Nullable String value) {
        CustomUIPage target;
        JsonObject data;
        Ref<EntityStore> targetRef;
        Store<EntityStore> targetStore;
        synchronized (this) {
            if (page == null || state == null) {
                HytaleServer.print("[page " + owner.getUsername() + "] error: no page is open");
                return;
            }
            if (state.isInactive(selector)) {
                HytaleServer.print(state.label() + " error: " + selector + " is disabled or hidden");
                return;
            }
            data = state.event(selector, value);
            if (data == null) {
                HytaleServer.print(state.label() + " error: no event is bound to " + selector);
                return;
            }
            HytaleServer.print(state.label() + " event " + selector + " " + data);
            target = page;
            targetRef = ref;
            targetStore = store;
        }
        targetStore.getExternalData().getWorld().execute(() -> {
            if (getCustomPage() == target) target.dispatch(targetRef, targetStore, data);
        });
    }

    /** ":click" with the rest of the console line: the leading #tokens are the selector, the rest the value. */
    public void handleClick(String arguments) {
        String[] words = arguments.strip().split("\\s+");
        int split = 0;
        while (split < words.length && words[split].startsWith("#")) split++;
        String selector = String.join(" ", Arrays.copyOfRange(words, 0, split));
        String value = split < words.length ? String.join(" ", Arrays.copyOfRange(words, split, words.length)) : null;
        handleClick(selector, value);
    }
}
