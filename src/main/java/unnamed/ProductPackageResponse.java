/*
 * Carries the product groups and a version stamp of that catalogue; the constructor ties the reply
 * to productPackages.
 */
package unnamed;

import java.util.List;

/**
 * Reply to ProductPackageRequest.
 */
public class ProductPackageResponse extends BaseResponse
{
    private List<ProductPackage> productPackageList;

    private String versionDate;

    public ProductPackageResponse()
    {
        setInterfaceName("productPackages");
    }

    public List<ProductPackage> getProductPackageList()
    {
        return productPackageList;
    }

    public String getVersionDate()
    {
        return versionDate;
    }
}
