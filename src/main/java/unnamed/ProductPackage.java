/*
 * Serializable group whose name is stored but not exposed; only its product list can be read.
 */
package unnamed;

import java.io.Serializable;
import java.util.List;

/**
 * A named group of products.
 */
public class ProductPackage implements Serializable
{
    private String name;

    private List<ProductInfo> productList;

    public List<ProductInfo> getProductList()
    {
        return productList;
    }
}
