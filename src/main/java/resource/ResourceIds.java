package resource;

public final class ResourceIds {
    /**
     * Resource id of the font, also usable as a cache key part.
     */
    public static final int fontResource = 2131034117;
}
