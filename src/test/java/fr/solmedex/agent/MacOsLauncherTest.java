package fr.solmedex.agent;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MacOsLauncherTest {

    @Test
    void isLongReadsOnlyNumbers() {
        assertTrue(MacOsLauncher.isLong("4242"));
        assertFalse(MacOsLauncher.isLong("PID"));
        assertFalse(MacOsLauncher.isLong(""));
        assertFalse(MacOsLauncher.isLong(null));
    }
}
