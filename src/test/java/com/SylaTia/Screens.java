package com.SylaTia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The screens that the screen-level tests run on: those the main screen lists, or the ones -Dscreens names. */
final class Screens {
    private Screens() {
    }

    static Collection<Object[]> all() {
        List<Object[]> screens = new ArrayList<>();
        String only = System.getProperty("screens", "");
        for (Class<?> screen : MainActivity.SCREENS) {
            if (only.isEmpty() || only.contains(screen.getSimpleName())) {
                screens.add(new Object[]{screen.getSimpleName(), screen});
            }
        }
        return screens;
    }
}
