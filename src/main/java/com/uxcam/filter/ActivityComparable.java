/*
 * Wraps a screen name so that screens can be compared and collected in hash sets by name.
 */
package com.uxcam.filter;

/**
 * A screen, by its name.
 */
public class ActivityComparable implements Comparable {

    private final String screenName;

    public ActivityComparable(String screenName) {
        this.screenName = screenName;
    }

    @Override
    public boolean equals(Object o) {
        // The comparison is case-sensitive, so "Home" and "HOME" count as two different screens.
        return o instanceof ActivityComparable && screenName.equals(((ActivityComparable) o).screenName);
    }

    @Override
    public int hashCode() {
        return screenName.hashCode();
    }
}
