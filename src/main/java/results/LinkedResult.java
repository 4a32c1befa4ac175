package results;

import model.ResultItem;

/** A result shown through another one, such as a search hit through its thumbnail. */
public interface LinkedResult {
    /**
     * The result this one is shown through; LocalResult returns its thumbnail here.
     */
    ResultItem getLinked();
}
