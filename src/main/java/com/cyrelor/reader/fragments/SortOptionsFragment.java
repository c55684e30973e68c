/*
 * Shows a two-button sort choice and reports each pick to its parent fragment, which must
 * implement PositionListener. The parent is captured at attach time, and the first checked button
 * comes from the "extra_sort_type" argument. Button changes map to position 0 (A to Z) or 1 (Z to
 * A). The change listener is installed before the initial button is checked, so the initial
 * selection is also reported to the parent.
 */
package com.cyrelor.reader.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.cyrelor.reader.provider.PositionListener;
import com.tsunamituna.reader.R;

public class SortOptionsFragment extends Fragment {

	public static final String TAG = "SortOptionsFragment";

	private PositionListener listener;

	private RadioGroup radioGroup;

	public SortOptionsFragment() {
		// Required empty public constructor
	}

	/**
	 * Fails fast when the fragment is not nested in a parent implementing PositionListener; the
	 * framework's onAttach(Context) forwards here, so the super call in the Context overload keeps
	 * this check running.
	 */
	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		Fragment fragment = getParentFragment();
		if (!(fragment instanceof PositionListener)) {
			throw new IllegalStateException("Parent must implement " + PositionListener.class.getName());
		}
		this.listener = (PositionListener) fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
							 final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_sort_options, container, false);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {

		int defaultSelection = 0;

		Bundle arguments = getArguments();

		if (arguments != null) {
			defaultSelection = arguments.getInt("extra_sort_type", 0);
		}

		radioGroup = (RadioGroup) view.findViewById(R.id.sorting_radio_group);

		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final RadioGroup group, final int checkedId) {
				switch (checkedId) {
					case R.id.checkBox_a_to_z:
						listener.onPositionSelected(0);
						break;
					case R.id.checkBox_z_to_a:
						listener.onPositionSelected(1);
						break;
				}
			}
		});

		applySortType(defaultSelection);

		super.onViewCreated(view, savedInstanceState);
	}


	/**
	 * Value 1 checks the Z-to-A button directly, 2 and 3 log a warning and then check it too, and
	 * values not listed leave the group as it is.
	 */
	private void applySortType(int defaultSelection) {
		switch (defaultSelection) {
			case 0:
				radioGroup.check(R.id.checkBox_a_to_z);
				// falls through
			case 4:
				Log.w(TAG, "Sort option not supported");
				break;
			case 2:
			case 3:
				Log.w(TAG, "Sort type not supported");
				// falls through
			case 1:
				radioGroup.check(R.id.checkBox_z_to_a);
				break;
			default:
				break;
		}
	}
}
