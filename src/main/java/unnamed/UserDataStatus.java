/*
 * Two float figures, userDataLave and userDataUsed, with plain getters and setters and no check
 * between them.
 */
package unnamed;

public class UserDataStatus
{

    private float userDataLave;

    private float userDataUsed;

    public float getUserDataLave()
    {
        return userDataLave;
    }

    public void setUserDataLave(float userDataLave)
    {
        this.userDataLave = userDataLave;
    }

    public float getUserDataUsed()
    {
        return userDataUsed;
    }

    public void setUserDataUsed(float userDataUsed)
    {
        this.userDataUsed = userDataUsed;
    }
}
