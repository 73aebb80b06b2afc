/*
 * Stand-in for the Amazon Appstore in-app purchasing client (com.amazon.device.iap; the served
 * 3.0.x does not fit the calls of this code): the called members only.
 */
package com.amazon.device.iap.model;

import java.math.BigDecimal;
import java.util.Currency;

public final class Product {
    private final String sku;
    private final ProductType productType;
    private final Price price;

    public Product(String sku, ProductType productType, String currency, int value) {
        this.sku = sku;
        this.productType = productType;
        this.price = new Price(Currency.getInstance(currency), new BigDecimal(value));
    }

    public String getSku() {
        return sku;
    }

    public ProductType getProductType() {
        return productType;
    }

    public Price getPrice() {
        return price;
    }

    /** A price: the currency and the amount. */
    public static final class Price {
        private final Currency currency;
        private final BigDecimal value;

        Price(Currency currency, BigDecimal value) {
            this.currency = currency;
            this.value = value;
        }

        public Currency getCurrency() {
            return currency;
        }

        public BigDecimal getValue() {
            return value;
        }
    }
}
