// Stand-in for the mobile ads SDK (not available here): told how a banner's load ended.
package c2;

import ads.LoadAdError;

public abstract class b_2 {
    /** The banner failed to load. */
    public void l(LoadAdError loadAdError) {
    }

    /** The banner loaded an ad. */
    public void o() {
    }
}
