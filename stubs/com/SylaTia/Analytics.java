package com.SylaTia;

/**
 * STAND-IN for the analytics service, which is not rebuilt here: it records nothing.
 */
public final class Analytics {
    private Analytics() {
    }

    public static void logScreenView(String title, String type) {
    }
}
