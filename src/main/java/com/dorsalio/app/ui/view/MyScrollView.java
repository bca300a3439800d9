/*
 * ScrollView that reports its vertical scroll offset to one registered listener each time the
 * scroll position changes; otherwise it behaves as the platform ScrollView.
 */
package com.dorsalio.app.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView{

	
	/**
	 * Receives the new top offset after each scroll change.
	 */
	public interface ScrollListener{
		
		public void onScrolled(int y);
		
		
	}
	
	/**
	 * Holds one listener; setOnScrollListener replaces it, and null stops the reports.
	 */
	private ScrollListener  scrollListener;

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	
	public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	
	
	@Override
	protected int computeVerticalScrollRange() {
		
		return super.computeVerticalScrollRange();
	}
	
   
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// The platform handling runs first, then only the new vertical offset is passed on;
		// horizontal movement is not reported.
		super.onScrollChanged(l, t, oldl, oldt);
		if(scrollListener!=null){
			scrollListener.onScrolled(t);
		}
	}
	
	

	public MyScrollView(Context context) {
		super(context);
	}
	
	
	public void setOnScrollListener(ScrollListener listener){
		this.scrollListener=listener;
	}
	
	  
}
