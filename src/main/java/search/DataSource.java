/*
 * Base class for sources of result items. Subclasses load pages and pass each outcome to the
 * registered listeners through notifyListeners.
 */
package search;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import model.ResultItem;

public abstract class DataSource {
  /**
   * Backed by a WeakHashMap, so listeners are held weakly and can disappear once nothing else
   * references them; adding the same listener twice stores it once.
   */
  private final Set<ResultsListener> listeners = Collections.newSetFromMap(new WeakHashMap<>());

  public abstract boolean hasMore();

  public abstract boolean load();

  public abstract List<ResultItem> getItems();

  public abstract void reload();

  public DataSource(ResultsListener listener) {
    listeners.add(listener);
  }

  public void addListener(ResultsListener listener) {
    listeners.add(listener);
  }

  protected void notifyListeners(boolean success, boolean finished, List<? extends ResultItem> items) {
    for (ResultsListener l : listeners)
      l.onResultsChanged(success, finished, items);
  }

  public void removeListener(ResultsListener listener) {
    listeners.remove(listener);
  }
}
