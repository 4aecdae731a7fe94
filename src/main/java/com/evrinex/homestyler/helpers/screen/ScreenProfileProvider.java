/*
 * Lazily picks one screen profile from the platform's phone check and caches it in a static field.
 */
package com.evrinex.homestyler.helpers.screen;

import com.evrinex.homestyler.helpers.platform.PlatformFactory;

public class ScreenProfileProvider {

    private static ScreenProfile profile = null;

    public static ScreenProfile getProfile() {

        if (profile == null) {
            // The platform is asked only on the first call; later calls return the cached profile.
            if (PlatformFactory.getPlatform().isPhone()) {
                profile = new PhoneProfile();
            } else {
                profile = new TabletProfile();
            }
        }

        return profile;
    }
}
