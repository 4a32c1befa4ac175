package res;

import androidx.core.provider.FontRequest;

/**
 * A font family as a resource describes it: either fetched from a font provider or made of font
 * files in the app's resources.
 */
public final class FontFamilyEntry {

    /**
     * Marker for the two kinds of entry; it declares nothing.
     */
    public interface FontEntry {
    }

    /** A family fetched from a font provider; a named system family may stand in for it. */
    public static final class ProviderEntry implements FontEntry {
        private final FontRequest request;
        private final int fetchStrategy;
        private final int timeoutMillis;
        /**
         * Kept unchecked alongside the request; nothing in this class reads it.
         */
        private final String systemFamilyName;

        public ProviderEntry(FontRequest request, int fetchStrategy, int timeoutMillis,
                String systemFamilyName) {
            this.request = request;
            this.fetchStrategy = fetchStrategy;
            this.timeoutMillis = timeoutMillis;
            this.systemFamilyName = systemFamilyName;
        }

        public FontRequest getRequest() {
            return request;
        }

        /** 0 blocks until the font is fetched, anything else fetches asynchronously. */
        public int getFetchStrategy() {
            return fetchStrategy;
        }

        public int getTimeoutMillis() {
            return timeoutMillis;
        }

        public String getSystemFamilyName() {
            return systemFamilyName;
        }
    }

    /** A family of font file resources. */
    public static final class ResourceEntry implements FontEntry {
        private final FontFile[] entries;

        /**
         * The varargs array is kept as given, not copied.
         */
        public ResourceEntry(FontFile... entries) {
            this.entries = entries;
        }

        /**
         * Returns the same array the entry holds, so any change to it changes the entry.
         */
        public FontFile[] getEntries() {
            return entries;
        }
    }

    /** One font file resource of a family, with the weight and slant it provides. */
    public static final class FontFile {
        private final String fileName;
        private final int weight;
        private final boolean italic;
        private final int resourceId;

        /**
         * Stores its arguments without checking them; weight and italic together say which style
         * this file serves.
         */
        public FontFile(String fileName, int weight, boolean italic, int resourceId) {
            this.fileName = fileName;
            this.weight = weight;
            this.italic = italic;
            this.resourceId = resourceId;
        }

        public String getFileName() {
            return fileName;
        }

        public int getWeight() {
            return weight;
        }

        public boolean isItalic() {
            return italic;
        }

        public int getResourceId() {
            return resourceId;
        }
    }
}
