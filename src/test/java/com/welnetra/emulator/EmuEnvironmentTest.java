package com.welnetra.emulator;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class EmuEnvironmentTest {
    @Test
    @Config(qualifiers = "large")
    public void tabletCheck() {
        assertTrue(EmuEnvironment.isTablet(RuntimeEnvironment.getApplication()));
        RuntimeEnvironment.setQualifiers("xlarge");
        assertTrue(EmuEnvironment.isTablet(RuntimeEnvironment.getApplication()));
        RuntimeEnvironment.setQualifiers("normal");
        assertFalse(EmuEnvironment.isTablet(RuntimeEnvironment.getApplication()));
    }
}
