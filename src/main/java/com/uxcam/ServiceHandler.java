package com.uxcam;

/**
 * The recording service. TimelineHandler uses this class only as its log tag and its lock.
 */
public class ServiceHandler {
}
