package jp.cyriria.sdk.services.purchase.amazon;

/**
 * The Amazon Appstore user the purchases belong to, and their marketplace.
 */
public class AmazonUserIapData {
    /**
     * Both values are fixed at construction and never change.
     */
    private final String amazonUserId;
    private final String amazonMarketplace;

    public AmazonUserIapData(String amazonUserId, String amazonMarketplace) {
        this.amazonUserId = amazonUserId;
        this.amazonMarketplace = amazonMarketplace;
    }

    public String getAmazonUserId() {
        return amazonUserId;
    }

    public String getAmazonMarketplace() {
        return amazonMarketplace;
    }
}
