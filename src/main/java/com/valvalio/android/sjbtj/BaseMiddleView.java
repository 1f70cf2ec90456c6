/*
 * Base for the panels that UserCenterFragment swaps into its content area. The constructor calls
 * initView, which must set rootLayout, and then setListener. Both run before a subclass's own
 * field initializers and constructor body. getView gives rootLayout full-size linear layout params
 * when it has none.
 */
package com.valvalio.android.sjbtj;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public abstract class BaseMiddleView {
	protected Context context;
	public ViewGroup rootLayout;
	public BaseMiddleView(Context context){
		this.context = context;
		initView();
		setListener();
	}
	
	public void onResume(){
		
	}
	
	public void onPause(){
		
	}
	
	public View getView(){
		ViewGroup.LayoutParams lp = rootLayout.getLayoutParams();
		if(lp == null){
			lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT, 0);
			rootLayout.setLayoutParams(lp);
		}
		return rootLayout;
	}
	
	protected View findView(int resId){
		return rootLayout.findViewById(resId);
	}
	
	public void onCreat(){
		
	}
	
	protected abstract void initView();
	public abstract void setListener();
	protected abstract String getViewName();
}
