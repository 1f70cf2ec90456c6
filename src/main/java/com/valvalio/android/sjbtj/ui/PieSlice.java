package com.valvalio.android.sjbtj.ui;

/** One slice of a PieGraph: its value and colour. */
public class PieSlice {

	float value;
	int color = 0xFF0BD3ED;

	public void setValue(float value) {
		this.value = value;
	}

	public void setColor(int color) {
		this.color = color;
	}
}
