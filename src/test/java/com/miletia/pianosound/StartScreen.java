/*
 * Runs AppHost through start, describe and close, in that order, and prints the description; it
 * asserts nothing, so it fails only if a step throws.
 */
package com.miletia.pianosound;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here (see README): starts the launcher activity under Robolectric and prints
 * what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
    @Test
    public void start() {
        AppHost host = new AppHost();
        host.start();
        System.out.println(host.describe());
        host.close();
    }
}
