/*
 * Response to "updateUserAttr" that only sets its interface name and has no fields.
 */
package unnamed;

public class UpdateUserAttrResponse extends BaseResponse
{
    public UpdateUserAttrResponse()
    {
        setInterfaceName("updateUserAttr");
    }
}
