/*
 * Keeps scanned devices in insertion order, at most one per address, and exposes them through
 * BaseAdapter's count and item lookups, plus a sort by any comparator.
 */
package com.oblevex.justinmobile.obscured;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class DeviceList extends BaseAdapter {
	private ArrayList<ScannedDevice> items = new ArrayList<ScannedDevice>();

	public DeviceList() {
	}
	
	/**
	 * The list is scanned linearly. A device whose address is already present is dropped, so the
	 * first entry and its signal level are kept.
	 */
	public void add(ScannedDevice item) {
		
		boolean exists = false;
		for( ScannedDevice scannedDevice : this.items){
			if(scannedDevice.getAddress().equals( item.getAddress() ) ){
				exists = true;
				break;
			}
		}
		if(!exists){
			this.items.add( item );
		}
	}

	public ScannedDevice getDevice( int i ){
		return items.get( i );
	}
	
	public int getSignalLevel( int i ){
		return items.get( i ).getSignalLevel();
	}
	
	public void clear() {
		this.items.clear();
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}


	@Override
	public long getItemId(int position) {
		// The id is the signal level, so two devices with equal signal share an id.
		return items.get(position).getSignalLevel();
	}


	@Override
	public View getView(int id, View v, ViewGroup vg) {		
		return null;
	}
	
	public void sort(Comparator<ScannedDevice> comparator){
		Collections.sort( items, comparator);
	}
}
