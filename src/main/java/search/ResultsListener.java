/*
 * Receives each outcome that a data source reports to its listeners.
 */
package search;

import java.util.List;

import model.ResultItem;

public interface ResultsListener {
  void onResultsChanged(boolean success, boolean finished, List<? extends ResultItem> items);
}
