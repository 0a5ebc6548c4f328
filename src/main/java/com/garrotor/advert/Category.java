package com.garrotor.advert;

/**
 * The content category an ad is requested for; its value is sent with the request.
 */
public enum Category {
    HOME_PAGE("home_page"),
    NEWS_AND_INFORMATION("news_and_information"),
    WEATHER("weather");

    private final String value;

    Category(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
