/*
 * Mutable parameter holder for follow and unfollow calls, created through create and chained
 * setters; FollowApi.buildFollowParams reads its public fields directly.
 */
package com.bytedance.sdk.dp.proguard.api;

public class FeedRequest {
    public String categoryName;
    public String userId;
    public int source;
    /**
     * Sent as from_gid only when greater than zero, so the default 0 leaves it out.
     */
    public long fromGid;

    private FeedRequest() {
    }

    public static FeedRequest create() {
        return new FeedRequest();
    }

    public FeedRequest setCategoryName(String categoryName) {
        this.categoryName = categoryName;
        return this;
    }

    public FeedRequest setFromGid(long fromGid) {
        this.fromGid = fromGid;
        return this;
    }

    public FeedRequest setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public FeedRequest setSource(int source) {
        this.source = source;
        return this;
    }
}
