// Stand-in for the mobile ads SDK (not available here): an ad request, which carries nothing here.
package ads;

public class AdRequest {
    public static class Builder {
        /** Builds the request. */
        public AdRequest c() {
            return new AdRequest();
        }
    }
}
