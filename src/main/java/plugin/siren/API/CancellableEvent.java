package plugin.siren.API;

/**
 * Base of every {@code Pre…} event: a listener cancels the action with
 * {@code setCancelled(true)}, and the matching {@code firePre…} then returns {@code false}.
 */
public abstract class CancellableEvent {

    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
