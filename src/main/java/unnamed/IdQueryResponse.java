/*
 * Response holding a single id string returned by the server.
 */
package unnamed;

public class IdQueryResponse extends BaseResponse
{
    private String id;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }
}
