/*
 * Shows a settings screen where the user picks the NLT edition or opens the paid version.
 * onCreateView inflates the layout, and initVersion checks the radio button for the stored
 * "first_bible_code". It then listens for changes and saves each new choice to the "BIBLE"
 * preferences. The paid-version button hands off to Util.goPaidVersion.
 */
package com.jalbeza.setting;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.jalbeza.bible.R;
import com.jalbeza.util.Util;

public class BibleSettingFragment extends Fragment {

	public BibleSettingFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_bible_setting, container,false);
		initVersion(getActivity(),rootView);
		Button btn_paid_version = (Button) rootView.findViewById(R.id.btn_paid_version);
		btn_paid_version.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.goPaidVersion(getActivity());
			}
		});
		return rootView;
	}
	
		
	
	/**
	 * The button is checked before the listener is attached, so restoring the saved edition does
	 * not write the preference back. Any stored code other than NLT2004, compared
	 * case-insensitively, checks the 1996 button.
	 */
	void initVersion(final Context context, View view){
			
		SharedPreferences preferences = context.getSharedPreferences("BIBLE",Context.MODE_PRIVATE);
		String bibleCode = preferences.getString("first_bible_code", "NLT2004");
		
		if(bibleCode.equalsIgnoreCase("NLT2004")){
			RadioButton radio_nlt_2004 = (RadioButton) view.findViewById(R.id.nlt_2004_radio_button);
			radio_nlt_2004.setChecked(true);
		}else{
			RadioButton radio_nlt_1996 = (RadioButton) view.findViewById(R.id.nlt_1996_radio_button);
			radio_nlt_1996.setChecked(true);
		}
		
		final RadioGroup nltVersionGroup = (RadioGroup) view.findViewById(R.id.nltVersionGroup);
		
		nltVersionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int id) {
				// Every id other than the 2004 button maps to NLT1996; the saved code is the one
				// the verse-jump broadcast in AudioSettingView reads.
				String bibleCode = id == R.id.nlt_2004_radio_button ? "NLT2004":"NLT1996";
	   			SharedPreferences preferences = context.getSharedPreferences("BIBLE",Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();

				editor.putString("first_bible_code", bibleCode);

				editor.commit();
			}
		});
	}


}
