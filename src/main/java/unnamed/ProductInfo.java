/*
 * Read-only serializable product record. All fields are text except the type and channel codes,
 * and no setters exist, so the values are filled in only by deserialization.
 */
package unnamed;

import java.io.Serializable;

/**
 * A product to order: by SMS (orderChannel 0, productCommand to targetNum) or over the network
 * (1, targetNum is the product id there). Type 6 is paid with points.
 */
public class ProductInfo implements Serializable
{
    private String productId;

    private String productName;

    private String productVolume;

    /**
     * Price and volume are kept as text, exactly as received, not parsed into numbers.
     */
    private String productPrice;

    private String productCommand;

    private String targetNum;

    private int productType;

    /**
     * An int defaults to 0 when the reply omits it, so a product with no channel counts as an SMS
     * order.
     */
    private int orderChannel;

    public String getProductId()
    {
        return productId;
    }

    public String getProductName()
    {
        return productName;
    }

    public String getProductVolume()
    {
        return productVolume;
    }

    public String getProductPrice()
    {
        return productPrice;
    }

    public String getProductCommand()
    {
        return productCommand;
    }

    public String getTargetNum()
    {
        return targetNum;
    }

    public int getProductType()
    {
        return productType;
    }

    public int getOrderChannel()
    {
        return orderChannel;
    }
}
