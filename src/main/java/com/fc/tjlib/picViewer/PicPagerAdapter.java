/*
 * Serves a fixed, prebuilt list of page views to a ViewPager. Each view is added to the container
 * when instantiated and returned as its own key. isViewFromObject therefore matches by identity,
 * and destroyItem removes the same view by position.
 */
package com.fc.tjlib.picViewer;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

public class PicPagerAdapter extends PagerAdapter {

	/**
	 * 界面列表
	 */
	private ArrayList<View> views;
	
	/**
	 * The list is kept by reference, not copied, and its order defines the page order and
	 * positions.
	 */
	public PicPagerAdapter(ArrayList<View> views){
		this.views = views;
	}
	
	/**
	 * 销毁position位置的界面
	 */
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView(views.get(position));
	}
	
	/**
	 * 获取当前窗体界面数
	 */
	@Override
	public int getCount() {
		return views.size();
	}
	
	/**
	 * 初始化position位置的界面
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(views.get(position));
		// The view itself is returned as the page key, which is why isViewFromObject compares with
		// ==.
		return views.get(position);
	}
	
	/**
	 * 判断是否由对象生成界面
	 */
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == (object);
	}
	
	@Override
	public Parcelable saveState() {
		// Returning null means the adapter contributes no saved state of its own.
		return null;
	}
}
