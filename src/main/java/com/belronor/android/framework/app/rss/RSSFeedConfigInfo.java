package com.belronor.android.framework.app.rss;

import com.belronor.android.framework.utils.ObjUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * A feed to load: its URL, content type, names by language and the parameters its videos are
 * played with (such as "AdTag"). Equal configurations are the same feed.
 */
public class RSSFeedConfigInfo {
    private final String mUrl;
    private final String mContentType;
    private final Map<String, String> mNames;
    private final Map<String, String> mPlayerParameters;

    private RSSFeedConfigInfo(Builder builder) {
        mUrl = builder.url;
        mContentType = builder.contentType;
        mNames = new HashMap<>(builder.names);
        mPlayerParameters = new HashMap<>(builder.playerParameters);
    }

    public String getUrl() {
        return mUrl;
    }

    public String getPlayerParameter(String name) {
        return mPlayerParameters.get(name);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RSSFeedConfigInfo)) {
            return false;
        }
        RSSFeedConfigInfo other = (RSSFeedConfigInfo) o;
        return ObjUtils.equals(mUrl, other.mUrl) && ObjUtils.equals(mContentType, other.mContentType)
                && mNames.equals(other.mNames) && mPlayerParameters.equals(other.mPlayerParameters);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(mUrl, mContentType, mNames, mPlayerParameters);
    }

    public static class Builder {
        private String url;
        private String contentType;
        private final Map<String, String> names = new HashMap<>();
        private final Map<String, String> playerParameters = new HashMap<>();

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder contentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder addRSSFeedName(String language, String name) {
            names.put(language, name);
            return this;
        }

        public Builder addRSSFeedPlayerParameters(String name, String value) {
            playerParameters.put(name, value);
            return this;
        }

        public RSSFeedConfigInfo build() {
            return new RSSFeedConfigInfo(this);
        }
    }
}
