/*
 * Subclasses name their interface in getMethod; BusinessHandler signs with that name and picks the
 * reply class by it.
 */
package unnamed;

/**
 * A request to the server: BusinessHandler posts its fields as JSON, and getMethod() names the
 * interface and so the response class (the one whose interface name is the same).
 */
public abstract class BaseRequest
{
    public abstract String getMethod();
}
