/*
 * Builds the audio settings screen. When the TTSSettingFragment class can be loaded, the
 * container's built-in views are removed and that fragment is added once under a fixed tag.
 * Otherwise the built-in speech speed and pitch bars and the real-audio choices are wired to the
 * "BIBLE" preferences. buildSpeed is static and needs only a Context and a root view holding the
 * two bars. Each control commits its value as soon as it changes.
 */
package com.jalbeza.setting;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jalbeza.bible.R;
import com.jalbeza.util.Util;

public class VoiceSettingActivity extends AppCompatActivity  {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_setting);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        setTitle("Audio Setting");

        Class clazz = null;
        try {
            // This only probes whether the class is present; a ClassNotFoundException leaves clazz
            // null and selects the built-in controls.
            clazz = Class.forName("com.jalbeza.setting.TTSSettingFragment");
        }
        catch (ClassNotFoundException e){

        }

        LinearLayout ttsContainer = (LinearLayout)findViewById(R.id.ttsContainerLayout);

        if(clazz == null) {
            buildSpeed(this, ttsContainer);
            buildRealAudio();
        }else{
            // Clearing the container first keeps the built-in controls from showing alongside the
            // fragment.
            ttsContainer.removeAllViews();
            FragmentManager fm = getFragmentManager();
            // Looking up the tag first keeps a second fragment from being added when the activity
            // is recreated.
            Fragment ttsFragment = fm.findFragmentByTag("TTSSettingFragmentTag");
            if(ttsFragment == null) {
                ttsFragment = (Fragment) Util.createNewObject(
                        "com.jalbeza.setting.TTSSettingFragment");
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.add(R.id.ttsContainerLayout, ttsFragment, "TTSSettingFragmentTag");
                transaction.commit();
            }
        }

    }

    /**
     * Wires the speed and pitch seek bars found under view so that each stores its raw progress
     * and shows it in a text label.
     */
    public static void buildSpeed(final Context context, View view) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        int speed = sharedPreferences.getInt("tts_speed", 0);
        int pitch = sharedPreferences.getInt("tts_pitch", 0);

        // A stored 0, which is also the default when the key is absent, is shown as 50, so the bar
        // starts at 50 until a value is saved.
        if(speed == 0) {
            speed = 50;
        }

        SeekBar seekBar = (SeekBar)view.findViewById(R.id.sb_tts_speed);
        // Progress is set before the listener is attached, so the initial position writes nothing.
        seekBar.setProgress(speed);
        final TextView tvAudioSpeed = (TextView) view.findViewById(R.id.tv_tts_speed);
        tvAudioSpeed.setText(speed + "");
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The raw progress is stored unchanged on every step of a drag, and the label
                // follows it.
                int speed = seekBar.getProgress();

                SharedPreferences sharedPreferences = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("tts_speed", speed);
                editor.commit();

                tvAudioSpeed.setText(speed + "");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Pitch uses the same rule as speed: a stored or missing 0 is shown as 50.
        if(pitch == 0) {
            pitch = 50;
        }

        SeekBar pitchSeekBar = (SeekBar)view.findViewById(R.id.sb_tts_pitch);
        pitchSeekBar.setProgress(pitch);
        final TextView tvAudioPitch = (TextView) view.findViewById(R.id.tv_tts_pitch);
        tvAudioPitch.setText(pitch + "");
        pitchSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Pitch is stored as raw progress on every change, just as speed is.
                int pitch = seekBar.getProgress();
                SharedPreferences sharedPreferences = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("tts_pitch", pitch);
                editor.commit();

                tvAudioPitch.setText(pitch + "");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Shows the real-or-TTS chooser only when both HAS_AUDIO and HAS_TTS are set, and the drama
     * chooser only when DRAMA_OR_NOT is set. The two sections are decided independently, and each
     * is hidden otherwise.
     */
    void buildRealAudio(){
        SharedPreferences sharedPreferences = getApplicationContext().
                getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        boolean hasAudio = Util.getBoolConfigValue("HAS_AUDIO");
        boolean hasTTS = Util.getBoolConfigValue("HAS_TTS");
        boolean DRAMA_OR_NOT = Util.getBoolConfigValue("DRAMA_OR_NOT");
        View audioTypeLayout = findViewById(R.id.audioTypeLayout);
        if(hasAudio && hasTTS){
            audioTypeLayout.setVisibility(View.VISIBLE);
            RadioButton realAudioRadio = (RadioButton)findViewById(R.id.audioTypeReal);
            RadioButton ttsRadio = (RadioButton)findViewById(R.id.audioTypeTTS);

            // A missing key defaults to real audio; any stored value other than AUDIO_TYPE_REAL
            // checks the TTS button.
            int audioType = sharedPreferences.getInt("audio_type", BibleConfig.AUDIO_TYPE_REAL);
            if(audioType == BibleConfig.AUDIO_TYPE_REAL) {
                realAudioRadio.setChecked(true);
            }else{
                ttsRadio.setChecked(true);
            }

            RadioGroup radioGroup = (RadioGroup)findViewById(R.id.audioTypeGroup);
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                    // Every checked id other than the real-audio button is stored as
                    // AUDIO_TYPE_TTS.
                    int audioType = checkedId == R.id.audioTypeReal ? BibleConfig.AUDIO_TYPE_REAL :
                            BibleConfig.AUDIO_TYPE_TTS;
                    SharedPreferences sharedPreferences = getApplicationContext().
                            getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt("audio_type", audioType);
                    editor.commit();
                }
            });
        }else{
            audioTypeLayout.setVisibility(View.GONE);
        }

        View realAudioLayout = findViewById(R.id.realAudioLayout);
        if(DRAMA_OR_NOT){
            realAudioLayout.setVisibility(View.VISIBLE);
            RadioButton dramaButton = (RadioButton)findViewById(R.id.realAudioDramaRadio);
            RadioButton nonDramaButton = (RadioButton)findViewById(R.id.realAudioNonDramaRadio);
            // A missing key defaults to drama; any stored value other than REAL_AUDIO_DRAMA checks
            // the non-drama button.
            int realAudio = sharedPreferences.getInt("real_audio", BibleConfig.REAL_AUDIO_DRAMA);
            if(realAudio == BibleConfig.REAL_AUDIO_DRAMA){
                dramaButton.setChecked(true);
            }else{
                nonDramaButton.setChecked(true);
            }

            RadioGroup realAudioGroup = (RadioGroup)findViewById(R.id.realAudioGroup);
            realAudioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                    // Only the non-drama button stores REAL_AUDIO_NONDRAMA; every other id stores
                    // drama.
                    int realAudio = checkedId == R.id.realAudioNonDramaRadio ? BibleConfig.REAL_AUDIO_NONDRAMA :
                            BibleConfig.REAL_AUDIO_DRAMA;
                    SharedPreferences sharedPreferences = getApplicationContext()
                            .getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt("real_audio", realAudio);
                    editor.commit();
                }
            });
        }else{
            realAudioLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_setting, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.back){
            // Closes without setting a result.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
