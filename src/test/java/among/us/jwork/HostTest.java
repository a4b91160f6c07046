/*
 * Base of the test classes: each test gets a fresh Host with its activity in a, and the @After
 * close runs even when a test fails.
 */
package among.us.jwork;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the activity (Host) before each test and closes it after. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    Host host;
    jworkNativeActivity a;

    @Before
    public void start() {
        host = new Host();
        a = host.activity;
    }

    @After
    public void close() {
        host.close();
    }
}
