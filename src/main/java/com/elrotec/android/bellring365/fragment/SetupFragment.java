/*
 * Shows the settings menu with four rows. Two of them open the media list through
 * SetupActivity.callMediaFileList, passing RingtoneManager.TYPE_RINGTONE or TYPE_NOTIFICATION. The
 * other two open BellRing365ToS with the terms or privacy URL in the INTENT_WEB_MOVE_URL extra.
 * The fragment registers itself with its SetupActivity once the activity is created, and it is
 * retained across configuration changes.
 */
package com.elrotec.android.bellring365.fragment;

import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.elrotec.android.bellring365.BellRing365ToS;
import com.elrotec.android.bellring365.R;
import com.elrotec.android.bellring365.SetupActivity;

public class SetupFragment extends Fragment implements View.OnClickListener {
	public static final String TAG = SetupFragment.class.getSimpleName();

	private int mPosition;

	public static SetupFragment newInstance(int position) {
		SetupFragment f = new SetupFragment();
		Bundle args = new Bundle();
		args.putInt("position", position);
		f.setArguments(args);
		return f;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Retained, so the same instance and mPosition survive a configuration change while
		// onCreateView rebuilds the rows.
		setRetainInstance(true);
		mPosition = getArguments() != null ? getArguments().getInt("position") : 0;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.fragment_setup, container, false);

		fragmentView.findViewById(R.id.layout_bell_setup).setOnClickListener(this);
		fragmentView.findViewById(R.id.layout_noti_setup).setOnClickListener(this);
		fragmentView.findViewById(R.id.layout_use_agreement).setOnClickListener(this);
		fragmentView.findViewById(R.id.layout_privacy_agreement).setOnClickListener(this);

		return fragmentView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Registering lets SetupActivity reach this fragment; the cast requires the host to be a
		// SetupActivity.
		if (getActivity() != null)
			((SetupActivity)getActivity()).setSetupFragment(this);
	}
	@Override
	public void onClick(View view) {
		// The list type is passed as a RingtoneManager constant: 1 for ringtones, 2 for
		// notification sounds.
		if (view.getId() == R.id.layout_bell_setup) {
			((SetupActivity)getActivity()).callMediaFileList(RingtoneManager.TYPE_RINGTONE);
		}
		else if (view.getId() == R.id.layout_noti_setup) {
			((SetupActivity)getActivity()).callMediaFileList(RingtoneManager.TYPE_NOTIFICATION);
		}
		else if (view.getId() == R.id.layout_use_agreement) {
			// Same activity and extra key as the consent dialog's links, with a different string
			// resource as the URL for each row.
			Intent intent = new Intent(getActivity(), BellRing365ToS.class);
			intent.putExtra("INTENT_WEB_MOVE_URL", getActivity().getString(R.string.use_agree_url));
			startActivity(intent);
		}
		else if (view.getId() == R.id.layout_privacy_agreement) {
			Intent intent = new Intent(getActivity(), BellRing365ToS.class);
			intent.putExtra("INTENT_WEB_MOVE_URL", getActivity().getString(R.string.privacy_agreement_url));
			startActivity(intent);
		}
	}

}
