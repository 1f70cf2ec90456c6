package unnamed;

/**
 * One entry of RegexpConfig's default pattern list (no members are used).
 */
public class RegexpItem {
}
