package com.uxcam.filter;

/**
 * Something a filter compares, such as a screen.
 */
public interface Comparable {
}
