package ads.debug;

/** A unit of work run off the main thread by whoever holds it. */
abstract class BackgroundTask {

    /**
     * Runs on whatever thread calls it; this class starts no thread itself.
     */
    public abstract void execute();
}
