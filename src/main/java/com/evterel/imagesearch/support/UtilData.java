package com.evterel.imagesearch.support;

import java.util.LinkedList;

/** Plain data: image sizes and the category tree that Gson reads from its JSON. */
public class UtilData {

    /**
     * Equal by width and height. The fields are public and mutable, so a Dimension changed while
     * it is a key of a hash map or set is no longer found there.
     */
    public static class Dimension {
        public int width;
        public int height;

        public Dimension(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Dimension that = (Dimension) o;
            return width == that.width && height == that.height;
        }

        @Override
        public int hashCode() {
            // Equal sizes give equal hashes. For example, 100 x 50 hashes to 31 * 100 + 50 = 3150.
            return 31 * width + height;
        }
    }

    /** The category tree; its field names are the JSON keys. */
    public static class SearchCategory {
        public LinkedList<Category> category;

        public static class Category {
            public String name;
            public String thumbUrl;
            /** Set on a leaf that starts a search. */
            public SearchCriteria searchCriteria;
            public LinkedList<Category> subCategories;
        }

        public static class SearchCriteria {
            public String keyWord;
        }
    }

    public static class SearchCategoryVersion {
        public int version;
    }
}
