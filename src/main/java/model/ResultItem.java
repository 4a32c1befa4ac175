package model;

/** One result a list shows and the viewer opens. */
public abstract class ResultItem {
    /** What the image loader loads: a URL, or the path of a local file. */
    public abstract String getId();

    /** The image's file name, used when a copy is saved. */
    public abstract String getName();
}
