package jp.cyriria.sdk.models.internal;

/** Item モデルの属性名 */
public final class ProductType {

    /** 消費型アイテム */
    public static final String CONSUMABLE = "consumable";

    /** 非消費型アイテム */
    public static final String NON_CONSUMABLE = "non-consumable";

    /** 定期課金アイテム */
    public static final String SUBSCRIPTION = "subscription";

}
