package unnamed;

/**
 * One day's entry of a MonthSummary (no members are used).
 */
public class DaySummary {
}
