/*
 * Chained paging parameters for FollowApi.fetchFollowList. count and cursor default to 0, and
 * orderField and scene default to null.
 */
package com.bytedance.sdk.dp.proguard.api;

public class FollowListRequest {

    private int count;
    private int cursor;
    private String orderField;
    private String scene;

    public int getCount() {
        return count;
    }

    /**
     * A count below 1 is raised to 1 when the request is sent.
     */
    public FollowListRequest setCount(int count) {
        this.count = count;
        return this;
    }

    public int getCursor() {
        return cursor;
    }

    public FollowListRequest setCursor(int cursor) {
        this.cursor = cursor;
        return this;
    }

    public String getOrderField() {
        return orderField;
    }

    public String getScene() {
        return scene;
    }
}
