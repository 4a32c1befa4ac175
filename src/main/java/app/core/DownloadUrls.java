package app.core;

/** Where the search category tree and its version are downloaded from. */
public final class DownloadUrls {
    /** The category tree: {"category": [...]}. */
    public static final String categoryUrl = "https://functions.example/categories/search_category.json";

    /** The version of that tree: {"version": N}. */
    public static final String categoryVersionUrl = "https://functions.example/categories/search_category_version.json";
}
