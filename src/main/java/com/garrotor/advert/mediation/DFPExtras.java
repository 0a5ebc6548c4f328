package com.garrotor.advert.mediation;

import android.os.Bundle;

import com.garrotor.advert.Category;

/**
 * The extras for the DFP adapters, passed through DFP as the custom event's bundle.
 */
public class DFPExtras extends VerveExtras {
    private static final String KEY_PARTNER_KEYWORD = "partnerKeyword";
    private static final String KEY_CATEGORY = "category";

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_PARTNER_KEYWORD, getPartnerKeyword());
        if (getCategory() != null) {
            bundle.putString(KEY_CATEGORY, getCategory().name());
        }
        return bundle;
    }

    static DFPExtras fromBundle(Bundle bundle) {
        DFPExtras extras = new DFPExtras();
        extras.setPartnerKeyword(bundle.getString(KEY_PARTNER_KEYWORD));
        String category = bundle.getString(KEY_CATEGORY);
        extras.setCategory(category != null ? Category.valueOf(category) : null);
        return extras;
    }
}
