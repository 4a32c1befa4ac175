// Stand-in for the mobile ads SDK (not available here): an error with its code.
package ads;

public class AdError {
    private final int code;

    public AdError(int code) {
        this.code = code;
    }

    /** The error code. */
    public int a() {
        return code;
    }
}
