/*
 * Record of one SMS exchange with the province, operator and brand it applies to, the command and
 * message text, a date, a template, the raw result data and an integer result, each with a plain
 * getter and setter.
 */
package unnamed;

public class LogSms {
	private int id;
	private String provinceCode;
	private String operators;
	private String businessBrand;
	private String command;
	private String sms;
	private String date;
	private String template;
	private String resultData;
	/**
	 * Integer outcome; it defaults to 0 until a caller sets it.
	 */
	private int result;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getProvinceCode() {
		return provinceCode;
	}

	public void setProvinceCode(String provinceCode) {
		this.provinceCode = provinceCode;
	}

	public String getOperators() {
		return operators;
	}

	public void setOperators(String operators) {
		this.operators = operators;
	}

	public String getBusinessBrand() {
		return businessBrand;
	}

	public void setBusinessBrand(String businessBrand) {
		this.businessBrand = businessBrand;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public String getSms() {
		return sms;
	}

	public void setSms(String sms) {
		this.sms = sms;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public String getResultData() {
		return resultData;
	}

	public void setResultData(String resultData) {
		this.resultData = resultData;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	/**
	 * Lists only provinceCode, operators, businessBrand, command, sms and date; id, template,
	 * resultData and result are left out, so printed records do not show the outcome.
	 */
	@Override
	public String toString() {
		return "LogSms [ProvinceCode=" + provinceCode + ", operators="
				+ operators + ", businessBrand=" + businessBrand + ", command="
				+ command + ", sms=" + sms + ", date=" + date + "]";
	}

}
