// Stand-in for Megvii's licence client (its licence server can't be had here): every request is
// refused, so no licence is ever handed to the registered licence manager.
package com.megvii.licensemanager;

import android.content.Context;

import com.megvii.idcardquality.IDCardQualityLicenseManager;

public class Manager {

    public Manager(Context context, boolean isUseIpV6) {
    }

    public void registerLicenseManager(IDCardQualityLicenseManager licenseManager) {
    }

    /** Asks the licence server for a licence; the stand-in is always refused and returns false. */
    public boolean takeLicenseFromNetwork(String licenseContext) {
        return false;
    }
}
