package base.common.lib.service.event;

/**
 * The SDK's one channel to the game: every event goes to the listener that the game registers.
 */
public class EventSender {

    /**
     * Implemented by the game.
     */
    public interface Listener {
        void onEvent(String name, String json);
    }

    private static final EventSender INSTANCE = new EventSender();
    private volatile Listener listener;

    public static EventSender getInstance() {
        return INSTANCE;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void send(String name, String json) {
        Listener current = listener;
        if (current != null) {
            current.onEvent(name, json);
        }
    }
}
