/*
 * Stand-in for Google Maps (Play services), which cannot run here: it draws nothing and keeps
 * what the app puts on the map so that a run can read it. Only the members the app calls.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout v = new FrameLayout(inflater.getContext());
		v.setBackgroundColor(0xFFB9D3A8);
		return v;
	}

	public GoogleMap getMap() {
		return map;
	}
}
