// Stand-in for the mobile ads SDK (not available here): why an ad did not load (3 = no fill).
package ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code) {
        super(code);
    }
}
