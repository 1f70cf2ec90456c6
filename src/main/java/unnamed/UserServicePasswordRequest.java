/*
 * Request for "getUserServicePassword" naming the line by mdn, operator and province, with extra
 * string parameters in params; UserServicePasswordResponse sets the same name as its interface
 * name.
 */
package unnamed;

import java.util.Map;

public class UserServicePasswordRequest extends BaseRequest{
	
	private String mdn;
	
	private String operators;
	
	private String province;
	
	/**
	 * Stored as the reference passed in and null until set.
	 */
	private Map<String, String> params;

	public String getMdn() {
		return mdn;
	}

	public void setMdn(String mdn) {
		this.mdn = mdn;
	}

	public String getOperators() {
		return operators;
	}

	public void setOperators(String operators) {
		this.operators = operators;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public Map<String, String> getParams() {
		return params;
	}

	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	@Override
	public String getMethod() {
		return "getUserServicePassword";
	}

}
