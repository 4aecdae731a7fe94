// Stand-in for ARCore (com.google.ar.core; a device service, not served): tracking states.
package com.google.ar.core;

public enum TrackingState {
    TRACKING,
    PAUSED,
    STOPPED
}
