package testsupport;

import org.junit.rules.ExternalResource;

import stubserver.StubServer;

/**
 * The stand-in search and suggestion server for a test: {@code @Rule public final StubServerRule
 * server = new StubServerRule();}. Started once per JVM and left running; a failure set with
 * {@link #failWith} ends with the test.
 */
public class StubServerRule extends ExternalResource {
    @Override
    protected void before() throws Throwable {
        // This runs before every test, so start must return at once when the server already runs.
        StubServer.start();
    }

    @Override
    protected void after() {
        // Status 0 clears the failure, so the next test gets normal answers.
        StubServer.failWith(0);
    }

    /** Every request gets this HTTP status until the test ends. */
    public void failWith(int status) {
        StubServer.failWith(status);
    }
}
