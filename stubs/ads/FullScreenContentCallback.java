// Stand-in for the mobile ads SDK (not available here): events of an ad shown over the whole screen.
package ads;

public abstract class FullScreenContentCallback {
    /** The ad was dismissed. */
    public void a() {
    }

    /** The ad failed to show. */
    public void b(AdError adError) {
    }
}
