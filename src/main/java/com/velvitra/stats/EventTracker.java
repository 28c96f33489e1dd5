/*
 * Passes a labelled event straight to Analytics.logWithLabel.
 */
package com.velvitra.stats;

public class EventTracker {
    public static void logEvent(String category, String action, String label) {
        Analytics.logWithLabel(category, action, label);
    }
}
