/*
 * Stand-in for the Amazon Appstore in-app purchasing client (com.amazon.device.iap; the served
 * 3.0.x does not fit the calls of this code): the called members only.
 */
package com.amazon.device.iap.model;

public final class UserData {
    private final String userId;
    private final String marketplace;

    public UserData(String userId, String marketplace) {
        this.userId = userId;
        this.marketplace = marketplace;
    }

    public String getUserId() {
        return userId;
    }

    public String getMarketplace() {
        return marketplace;
    }
}
