// Stand-in for Firebase's Event, which can't be had here: a published payload.
package eventbus;

public final class Event<T> {
    private final T payload;

    public Event(T payload) {
        this.payload = payload;
    }

    public T getPayload() {
        return payload;
    }
}
