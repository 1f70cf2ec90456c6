/*
 * Holds a list of default RegexpItem entries plus one RegexpPattern kept as exceptRegexp; both are
 * null until set and are returned as stored.
 */
package unnamed;

import java.util.List;

public class RegexpConfig{
	private List<RegexpItem> defaultRegexpList;
	private RegexpPattern exceptRegexp;
	public List<RegexpItem> getDefaultRegexpList() {
		return defaultRegexpList;
	}
	public void setDefaultRegexpList(List<RegexpItem> defaultRegexpList) {
		this.defaultRegexpList = defaultRegexpList;
	}
	public RegexpPattern getExceptRegexp() {
		return exceptRegexp;
	}
	public void setExceptRegexp(RegexpPattern exceptRegexp) {
		this.exceptRegexp = exceptRegexp;
	}
	
}
