// Stand-in for the ad network SDK's ad manager: hands out one AdUnit per unit id.
package com.velvitra.ads.core;

import android.util.SparseArray;

public class AdManager {
    private static final AdManager INSTANCE = new AdManager();

    private final SparseArray<AdUnit> units = new SparseArray<AdUnit>();

    public static AdManager getInstance() {
        return INSTANCE;
    }

    public AdUnit getAd(int unitId) {
        AdUnit unit = units.get(unitId);
        if (unit == null || unit.isDestroyed()) {
            unit = new AdUnit();
            units.put(unitId, unit);
        }
        return unit;
    }
}
