// Stand-in for Firebase's event Subscriber, which can't be had here: registers handlers by event type.
package eventbus;

import java.util.concurrent.Executor;

public interface Subscriber {

    <T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> handler);
}
