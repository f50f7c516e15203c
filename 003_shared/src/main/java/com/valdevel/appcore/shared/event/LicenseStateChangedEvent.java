/*
 * Task event carrying one LicenseState, set by the constructor and read through its getter; the
 * no-argument constructor leaves it null.
 */
package com.valdevel.appcore.shared.event;

import com.valdevel.appcore.shared.LicenseState;

public class LicenseStateChangedEvent extends TaskEvent {
    private LicenseState licenseState;

    public LicenseStateChangedEvent() {
    }

    public LicenseStateChangedEvent(LicenseState licenseState) {
        this.licenseState = licenseState;
    }

    public LicenseState getLicenseState() {
        return licenseState;
    }

}
