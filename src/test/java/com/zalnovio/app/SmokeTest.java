package com.zalnovio.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void resourcesKeepTheirNumbers() {
        assertEquals("http://localhost:8642/servicemap", RuntimeEnvironment.getApplication().getString(R.string.servicemap_url));
    }
}
