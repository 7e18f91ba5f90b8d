/*
 * A vertical row showing a title over a horizontally scrolling RecyclerView of market entries.
 * init inflates the layout and sets up the horizontal layout manager. Each show method then puts a
 * new adapter and title in place for a category, a theme group, combo packs or plugins. reload
 * only works once a show method has set the adapter. A tap on an entry in most lists opens
 * MarketDetailActivity with that item. showThemes uses a listener the caller supplies instead.
 */
package com.selnenix.cartunes.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.activities.MarketDetailActivity;
import com.selnenix.cartunes.adapter.CategoryAdapter;
import com.selnenix.cartunes.adapter.ClickableAdapter;
import com.selnenix.cartunes.adapter.ListAdapter;
import com.selnenix.cartunes.market.MarketData;
import com.selnenix.cartunes.market.MarketItem;

public class MarketRow extends LinearLayout {
	
	/**
	 * The click listener casts this to Activity, so the row must be built with an Activity
	 * context.
	 */
	Context context;
	TextView title;
	RecyclerView recyclerView;
	RecyclerView.LayoutManager layoutManager;
	ClickableAdapter adapter;
	
	/**
	 * The shared click listener used by showCategory, showComboPacks and showPlugins.
	 */
	ClickableAdapter.ItemClickListener itemListener = new ClickableAdapter.ItemClickListener() {
		
		@Override
		public void onItemClick(int position, MarketItem item) {
			Intent intent = new Intent();
			// The detail screen reads the tapped item from the "item" extra.
			intent.putExtra("item", item);
			intent.setClass(context, MarketDetailActivity.class);
			// CLEAR_TOP removes any activities above an existing MarketDetailActivity in the task
			// instead of stacking another copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			((Activity)context).startActivity(intent);
		}
	};

	public MarketRow(Context context) {
		super(context);
		init(context);
	}
	
	public MarketRow(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public MarketRow(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}
	
	private void init(Context context) {
		this.context = context;
		
		// set up the view
		setOrientation(LinearLayout.VERTICAL);
		setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// The layout's children are attached to this row, which lets the findViewById calls below
		// find them.
		inflate(context, R.layout.market_row, this);
		
		// get child views
		title = (TextView) findViewById(R.id.title);
		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		
		// horizontal layout
		layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
		recyclerView.setLayoutManager(layoutManager);
	}
	
	public void showCategory(MarketData.Category category) {
		// create the adapter based on data
		CarTunesApp app = CarTunesApp.getApp(context);
		adapter = new ListAdapter(app, itemListener, category);
		recyclerView.setAdapter(adapter);
		title.setText(category.getTitle());
	}
	
	/**
	 * The itemListener parameter hides the field, so taps in the theme list go to the caller's
	 * listener and not to the detail screen.
	 */
	public void showThemes(MarketData.ThemeGroup group, ClickableAdapter.ItemClickListener itemListener) {
		CarTunesApp app = CarTunesApp.getApp(context);
		adapter = new ListAdapter(app, itemListener, group);
		recyclerView.setAdapter(adapter);
		title.setText(R.string.market_included_themes);
	}
	
	public void showComboPacks() {
		CarTunesApp app = CarTunesApp.getApp(context);
		adapter = new CategoryAdapter(app, itemListener, MarketData.PackageType.ComboPack);
		recyclerView.setAdapter(adapter);
		title.setText(R.string.market_category_packages);
	}
	
	public void showPlugins() {
		CarTunesApp app = CarTunesApp.getApp(context);
		adapter = new CategoryAdapter(app, itemListener, MarketData.PackageType.Plugin);
		recyclerView.setAdapter(adapter);
		title.setText(R.string.market_category_plugins);
	}
	
	public void reload() {
		// adapter is null until a show method runs, so this must only be called after one of them.
		adapter.reload();
	}
}
