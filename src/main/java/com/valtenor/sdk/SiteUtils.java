package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.List;

public class SiteUtils {
    /**
     * Returns the sites, without the deleted ones when excludeDeleted is set.
     */
    public static List<BCSiteInternal> filterSites(List<BCSiteInternal> sites, boolean excludeDeleted) {
        List<BCSiteInternal> result = new ArrayList<>();
        for (BCSiteInternal site : sites) {
            if (!excludeDeleted || !site.isDeleted()) {
                result.add(site);
            }
        }
        return result;
    }
}
