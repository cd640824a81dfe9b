/*
 * Init must run after onCreateView, because it writes to the TextView made there, and the hosting
 * layout must contain a container with the id fragment_regist. A type outside 0 to 5 returns
 * before anything changes, so neither the title nor the shown fragment moves.
 */
package com.brinoren.iptv.standard.subscription;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinoren.iptv.standard.R;

/**
 * Title of the chosen bind or retrieve way; puts that way's fragment into fragment_regist. Types 0 to 2 bind by
 * phone, email or Weixin; 3 to 5 retrieve by the same.
 */
public class TitlesFragment extends Fragment {
	/**
	 * Indexed by type, so the order here must match the cases in Init's switch.
	 */
	private static final int[] TITLES = { R.string.rr_btn_bindbyphone, R.string.rr_btn_bindbyemail, R.string.rr_btn_bindbyweixin,
			R.string.rr_btn_retrieve_by_phone, R.string.rr_btn_retrieve_by_email, R.string.rr_btn_retrieve_by_weixin };

	private TextView mTitle;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mTitle = new TextView(getActivity());
		mTitle.setTextSize(24);
		return mTitle;
	}

	public void Init(int type) {
		Fragment f;
		switch (type) {
		case 0:
			f = BindByPhoneFragment.newInstance(type);
			break;
		case 1:
			f = BindByEmailFragment.newInstance(type);
			break;
		case 2:
			f = BindByWeixinFragment.newInstance(type);
			break;
		case 3:
			f = RetrieveByPhoneFragment.newInstance(type);
			break;
		case 4:
			f = RetrieveByEmailFragment.newInstance(type);
			break;
		case 5:
			f = RetrieveByWeixinFragment.newInstance(type);
			break;
		default:
			return;
		}
		mTitle.setText(TITLES[type]);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// replace first removes any fragment already in the container, so repeated calls show one
		// fragment at a time.
		ft.replace(R.id.fragment_regist, f);
		ft.commit();
	}
}
