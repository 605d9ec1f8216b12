// Stand-in for the Facebook SDK's ShareVideoContent: a video and a hashtag.
package com.facebook.share.model;

public class ShareVideoContent extends ShareContent {
    private final ShareVideo video;
    private final ShareHashtag hashtag;

    private ShareVideoContent(Builder builder) {
        video = builder.video;
        hashtag = builder.hashtag;
    }

    @Override
    public String toString() {
        return "ShareVideoContent{video=" + video + ", hashtag=" + hashtag + "}";
    }

    public static class Builder {
        private ShareVideo video;
        private ShareHashtag hashtag;

        public Builder setVideo(ShareVideo video) {
            this.video = video;
            return this;
        }

        public Builder setShareHashtag(ShareHashtag hashtag) {
            this.hashtag = hashtag;
            return this;
        }

        public ShareVideoContent build() {
            return new ShareVideoContent(this);
        }
    }
}
