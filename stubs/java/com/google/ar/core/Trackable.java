// Stand-in for ARCore (com.google.ar.core; a device service, not served): something the session
// tracks in the world and that a hit test can land on.
package com.google.ar.core;

public interface Trackable {
    TrackingState getTrackingState();
}
