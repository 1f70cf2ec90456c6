package unnamed;

/**
 * RegexpConfig's exception pattern (no members are used).
 */
public class RegexpPattern {
}
