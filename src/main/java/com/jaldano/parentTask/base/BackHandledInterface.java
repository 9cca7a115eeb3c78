package com.jaldano.parentTask.base;

/*
 * 与托管activity交互
 */
public interface BackHandledInterface {
	
	/**	 
	 * 此方法用于初始化托管activity的BackHandledFragment
	 * @param selectedFragment 当前获得焦点 fragment
	 */	
	public abstract void setSelectedFragment(BaseFragment selectedFragment);
}
