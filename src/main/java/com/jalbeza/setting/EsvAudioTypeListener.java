/*
 * Stores the ESV audio type chosen in a radio group into the "BIBLE" preferences, keeping the
 * activity only to reach its application context. The sync button maps to type 0 and "ESVSync";
 * any other checked id maps to type 1 and "ESVNonDrama", both committed together.
 */
package com.jalbeza.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RadioGroup;

import com.jalbeza.bible.R;

class EsvAudioTypeListener implements RadioGroup.OnCheckedChangeListener {
    final BilingualSettingActivity activity;
    EsvAudioTypeListener(BilingualSettingActivity activity){
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        String value = "ESVSync";
        int type = 0;
        if(checkedId != R.id.esv_audio_type_sync){
            type = 1;
            value = "ESVNonDrama";
        }

        Context context = activity.getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("BIBLE",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("esv_audio_type", type);
        editor.putString("audio_type_ESV", value);
        editor.commit();
    }
}
