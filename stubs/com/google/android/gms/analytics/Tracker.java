// Stand-in for Google Analytics' tracker (Play services), which no registry here serves: it
// records nothing.
package com.google.android.gms.analytics;

/**
 * Empty, unlike the real tracker, which has set and send methods.
 */
public class Tracker {
}
