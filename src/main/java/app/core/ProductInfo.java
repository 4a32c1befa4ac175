package app.core;

/**
 * An in-app product and what is known of it: its price text, and whether it is purchased or its
 * purchase is pending.
 */
public class ProductInfo {
    public final String productId;
    public String priceText;
    public boolean purchased;
    /** Set while a purchase of the product is pending. */
    public boolean enabled;

    public ProductInfo(String productId, String priceText) {
        this.productId = productId;
        this.priceText = priceText;
    }
}
