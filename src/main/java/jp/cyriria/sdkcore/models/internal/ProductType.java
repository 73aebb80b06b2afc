/*
 * String constants naming the three product kinds: subscription, non-consumable and consumable.
 */
package jp.cyriria.sdkcore.models.internal;

public final class ProductType {
    public static final String SUBSCRIPTION  = "subscription";
    public static final String NON_CONSUMABLE  = "non-consumable";
    public static final String CONSUMABLE  = "consumable";
}
