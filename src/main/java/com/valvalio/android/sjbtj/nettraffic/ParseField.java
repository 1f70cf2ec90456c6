/*
 * Mutable holder for one field's value, measure text, type, except text, an int flag and two int
 * positions; each accessor reads or writes its field directly, with no checks or conversion.
 */
package com.valvalio.android.sjbtj.nettraffic;

public class ParseField {
	private int flag;
	private String measure;
	private Object value;
	private String type;
	private String except;

	/**
	 * Both positions stay 0 until set and are reached through getValueindex/setValueindex and
	 * getMeasureindex/setMeasureindex, whose names differ in case from the fields.
	 */
	private int valueIndex;
	private int measureIndex;

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getMeasure() {
		return measure;
	}

	public void setMeasure(String measure) {
		this.measure = measure;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public String getExcept() {
		return except;
	}

	public void setExcept(String except) {
		this.except = except;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getValueindex() {
		return valueIndex;
	}

	public void setValueindex(int valueindex) {
		this.valueIndex = valueindex;
	}

	public int getMeasureindex() {
		return measureIndex;
	}

	public void setMeasureindex(int measureindex) {
		this.measureIndex = measureindex;
	}
}
