package among.us.jwork;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    Host host;

    @After
    public void close() {
        host.close();
    }

    @Test
    public void startShowsScenePicker() {
        host = new Host();
        jworkNativeActivity a = host.activity;
        assertTrue(a.getIniOK());
        assertEquals(1080f, a.getScrH(), 0);
        assertTrue(Host.shown(a.sceneLayer));
    }
}
