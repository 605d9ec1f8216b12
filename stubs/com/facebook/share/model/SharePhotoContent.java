// Stand-in for the Facebook SDK's SharePhotoContent: photos and a hashtag.
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

public class SharePhotoContent extends ShareContent {
    private final List<SharePhoto> photos;
    private final ShareHashtag hashtag;

    private SharePhotoContent(Builder builder) {
        photos = new ArrayList<>(builder.photos);
        hashtag = builder.hashtag;
    }

    @Override
    public String toString() {
        return "SharePhotoContent{photos=" + photos + ", hashtag=" + hashtag + "}";
    }

    public static class Builder {
        private final List<SharePhoto> photos = new ArrayList<>();
        private ShareHashtag hashtag;

        public Builder addPhoto(SharePhoto photo) {
            photos.add(photo);
            return this;
        }

        public Builder setShareHashtag(ShareHashtag hashtag) {
            this.hashtag = hashtag;
            return this;
        }

        public SharePhotoContent build() {
            return new SharePhotoContent(this);
        }
    }
}
