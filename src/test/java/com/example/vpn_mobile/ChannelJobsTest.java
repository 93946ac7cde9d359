package com.example.vpn_mobile;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The channel jobs, called on vpn_client/vpn as the Dart UI calls them. */
@RunWith(RobolectricTestRunner.class)
public class ChannelJobsTest {
    private AndroidHost host;

    @Before
    public void launch() {
        host = new AndroidHost();
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void anyOtherMethodIsNotImplemented() {
        assertEquals(Arrays.asList("notImplemented"), host.call("openSettings", null));
    }
}
