package com.garrotor.advert.mediation;

import com.garrotor.advert.AdRequest;
import com.garrotor.advert.Category;

/**
 * What an app hands to a mediation adapter for the ad SDK: the partner keyword and the ad
 * category.
 */
public class VerveExtras {
    private String partnerKeyword;
    private Category category;

    public static VerveExtras emptyExtras() {
        return new VerveExtras();
    }

    public String getPartnerKeyword() {
        return partnerKeyword;
    }

    public void setPartnerKeyword(String partnerKeyword) {
        this.partnerKeyword = partnerKeyword;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public AdRequest createAdRequest() {
        AdRequest request = new AdRequest();
        request.setCategory(category);
        return request;
    }
}
