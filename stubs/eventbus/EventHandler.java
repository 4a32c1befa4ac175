// Stand-in for Firebase's EventHandler, which can't be had here: receives published events.
package eventbus;

public interface EventHandler<T> {

    void handle(Event<T> event);
}
