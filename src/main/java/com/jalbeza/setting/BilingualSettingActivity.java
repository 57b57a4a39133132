/*
 * Builds the Bible settings screen by reading and writing the "BIBLE" shared preferences. These
 * preferences control which two Bible codes are shown side by side, whether pinyin is shown, which
 * English version is used and which KJV audio type plays. onCreate picks the sections to show from
 * the NEED_ENGLISH flag and from whether the BibleSettingFragment class can be loaded, adding that
 * fragment once under a fixed tag when it can. The checkbox listeners treat first_bible_code and
 * second_bible_code as a pair that they swap, fill or clear, and the English version group
 * rewrites whichever member of the pair is English. Every listener rereads preferences and commits
 * synchronously.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jalbeza.audio.AudioLink;
import com.jalbeza.audio.AudioUtil;
import com.jalbeza.bible.R;
import com.jalbeza.dto.BookItem;
import com.jalbeza.util.Util;

public class BilingualSettingActivity extends AppCompatActivity {
    /**
     * These three flags are loaded in initVersion from preferences, each defaulting to true when
     * absent; of them, only showPinyin sets a checkbox here.
     */
    boolean showLocal;
    boolean showEnglish;
    boolean showPinyin;
    /**
     * The first bible of the first language that is not English, put first when local is checked
     * and no local code was saved yet.
     */
    String localBibleCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bilingual_setting);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        setTitle("Bible Setting");

        // This one flag decides both whether the bilingual checkboxes are wired and whether the
        // English version section can stay visible.
        boolean needEnglish = Util.getBoolConfigValue("NEED_ENGLISH");

        if (needEnglish) {
            initVersion();
        } else {
            findViewById(R.id.bilingualVersionLayout).setVisibility(View.GONE);
        }

        /**
         * If BibleSettingFragment exists, unable radio button group
         * or if it's English support
         */
        Class clazz = null;
        // Class.forName only probes whether the fragment class is present; the exception is
        // swallowed, so a missing class leaves clazz null and the built-in controls are used
        // instead.
        try {
            clazz = Class.forName("com.jalbeza.setting.BibleSettingFragment");
        }catch (ClassNotFoundException e){

        }

        // This test and the next are exact complements: the English version group is wired unless
        // the fragment exists and English is not needed, in which case its layout is hidden.
        if(clazz == null || needEnglish) {
            initEnglishVersion();
        }

        if(clazz != null && !needEnglish){
            findViewById(R.id.englishVersionLayout).setVisibility(View.GONE);
        }

        if(clazz != null) {
            FragmentManager fm = getFragmentManager();
            // Looking up the tag first keeps a second copy from being added when the activity is
            // recreated and the fragment manager has restored the earlier one.
            Fragment settingFragment = fm.findFragmentByTag("SettingFragmentTag");
            if(settingFragment == null) {
                settingFragment = (Fragment) Util.createNewObject(
                        "com.jalbeza.setting.BibleSettingFragment");
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.add(R.id.bilingual_setting, settingFragment, "SettingFragmentTag");
                transaction.commit();
            }
        }
    }

    /**
     * Restores the local, English and pinyin checkboxes from the saved code pair and attaches
     * listeners that keep that pair consistent with the boxes.
     */
    void initVersion(){
        Context context = getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        showLocal = sharedPreferences.getBoolean("show_local", true);
        showEnglish = sharedPreferences.getBoolean("show_english", true);
        showPinyin = sharedPreferences.getBoolean("show_pinyin", true);
        
        final CheckBox cbLocal = (CheckBox)findViewById(R.id.bible_local);
        final CheckBox cbEnglish = (CheckBox)findViewById(R.id.bible_english);
        CheckBox cbPinyin = (CheckBox)findViewById(R.id.bible_pinyin);

        String firstVersion = sharedPreferences.getString("first_bible_code", null);
        String secondVersion = sharedPreferences.getString("second_bible_code", null);

        // Saving both codes as the last local and last English codes lets a later check of the
        // local box restore the local code that was first here.
        if(firstVersion != null && secondVersion != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("last_local_bible_code", firstVersion);
            editor.putString("last_english_bible_code", secondVersion);
            editor.commit();
        }

        boolean hasPinyin = Util.getBoolConfigValue("NEED_PINYIN");
        String secondLanguage = null;

        if(hasPinyin) {
            cbPinyin.setVisibility(View.VISIBLE);
            cbPinyin.setChecked(showPinyin);
        }else{
            cbPinyin.setVisibility(View.GONE);
        }

        // Takes the first entry of AudioLink.languageList whose name is not English, ignoring
        // case; if every entry is English, secondLanguage stays null.
        for(int i = 0; i < AudioLink.languageList.size(); i++){
            BookItem bi = AudioLink.languageList.get(i);
            if(!"English".equalsIgnoreCase(bi.getName())){
                secondLanguage = bi.getName();
                if(!AudioLink.bibleList.get(i).isEmpty())
                    localBibleCode = AudioLink.bibleList.get(i).get(0).getBibleCode();
                break;
            }
        }

        cbLocal.setText("Show " + secondLanguage);

        // The first code's language decides the initial state: if it maps to an English Bible,
        // only English is checked; otherwise local is checked and English is checked exactly when
        // a second code exists.
        if(AudioLink.bibleMap.get(firstVersion).getLanguage().equalsIgnoreCase("English")){
            cbLocal.setChecked(false);
            cbEnglish.setChecked(true);
        }else{
            cbLocal.setChecked(true);
            if(secondVersion == null)
                cbEnglish.setChecked(false);
            else
                cbEnglish.setChecked(true);
        }

        // getSecondLabel is called by reflection on AudioUtil with this activity as the Context; a
        // null result keeps the layout's own label on the English box.
        Object secondLabel = Util.invokeStaticMethod("getSecondLabel", AudioUtil.class,
                new Class[]{Context.class}, new Object[]{this});
        if(secondLabel != null){
            cbEnglish.setText("Show " + secondLabel);
        }

        // Listeners are attached only after the initial setChecked calls, so restoring the saved
        // state writes nothing. Checking local moves the current first code to second and puts
        // last_local_bible_code first, or localBibleCode when none was saved; with neither, no key
        // changes. For example, a first code of KJV with no second becomes the saved local code
        // first and KJV second. Unchecking local while English is checked promotes the second code
        // to first and removes second. With English unchecked, a toast appears and the box is
        // checked again, which does not call this listener again, so no key changes.
        cbLocal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Context context = getApplicationContext();
                SharedPreferences sharedPreferences = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
                String firstCode = sharedPreferences.getString("first_bible_code", null);
                String secondCode = sharedPreferences.getString("second_bible_code", null);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if(isChecked){
                    String lastLocalBible = sharedPreferences.getString("last_local_bible_code", localBibleCode);
                    if(lastLocalBible != null){
                        editor.putString("second_bible_code", firstCode);
                        editor.putString("first_bible_code", lastLocalBible);
                    }
                }else{
                    if(cbEnglish.isChecked()){
                        editor.putString("first_bible_code", secondCode);
                        editor.remove("second_bible_code");
                    }else{
                        Toast.makeText(getApplicationContext(), "You can't disable both languages",
                                Toast.LENGTH_SHORT).show();
                        cbLocal.setChecked(true);
                    }
                }
                editor.commit();
            }
        });

        // Turning pinyin on is refused with a toast when show_local is false, which is absent here
        // and so read as true; otherwise show_pinyin is stored.
        cbPinyin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Context context = getApplicationContext();
                SharedPreferences sharedPreferences = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
                boolean localChecked = sharedPreferences.getBoolean("show_local", true);
                if(isChecked && !localChecked){
                    Toast.makeText(getApplicationContext(), "You can't disable Chinese",
                            Toast.LENGTH_SHORT).show();
                }else{
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("show_pinyin", isChecked);
                    editor.commit();
                }
            }
        });

        // Checking English sets the second code to the stored english_version, defaulting to KJV,
        // and leaves first untouched. Unchecking removes the second code when local is checked.
        // Otherwise it toasts and re-checks the box; a CompoundButton does not call its listener
        // again from inside that listener, so no key changes.
        cbEnglish.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Context context = getApplicationContext();
                SharedPreferences sharedPreferences = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if(isChecked){
                    editor.putString("second_bible_code",
                            sharedPreferences.getString("english_version", "KJV"));
                }else{
                    if(cbLocal.isChecked()){
                        editor.remove("second_bible_code");
                    }else{
                        Toast.makeText(getApplicationContext(), "You can't disable both languages",
                                Toast.LENGTH_SHORT).show();
                        cbEnglish.setChecked(true);
                    }
                }

                editor.commit();
            }
        });
    }

    /**
     * Any stored kjv_audio_type other than 0 selects the drama button.
     */
    void initKJV(){
        SharedPreferences sharedPreferences = getApplicationContext().
                getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        int audioType = sharedPreferences.getInt("kjv_audio_type", 0);
        if(audioType == 0){
            RadioButton rb = (RadioButton)findViewById(R.id.kjv_audio_type_sync);
            rb.setChecked(true);
        }else{
            RadioButton rb = (RadioButton)findViewById(R.id.kjv_audio_type_drama);
            rb.setChecked(true);
        }

        RadioGroup radioGroup = (RadioGroup)findViewById(R.id.kjvAudioTypeGroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                String value = "KJVSync";
                int type = 0;
                // Every checked id other than the sync button counts as drama, giving type 1 and
                // "KJVDrama"; both the number and the name are committed together.
                if(checkedId != R.id.kjv_audio_type_sync){
                    type = 1;
                    value = "KJVDrama";
                }

                Context context = getApplicationContext();
                SharedPreferences sharedPreferences = context.getSharedPreferences("BIBLE",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("kjv_audio_type", type);
                editor.putString("audio_type_KJV", value);
                editor.commit();
            }
        });
    }

    void initESV(){
        findViewById(R.id.esv_audio_layout).setVisibility(View.GONE);
        ((RadioGroup)findViewById(R.id.esvAudioTypeGroup)).setOnCheckedChangeListener(new EsvAudioTypeListener(this));
    }

    /**
     * Holds the English version code read when the section was set up.
     */
    String oldEnglishVersion;

    /**
     * The ESV option is hidden before anything else, so the user can pick only NIV, KJV or WEB,
     * although a stored ESV still checks its hidden button.
     */
    void initEnglishVersion(){
        RadioButton rb = (RadioButton)findViewById(R.id.bible_version_esv);
        rb.setVisibility(View.GONE);

        initKJV();
        initESV();

        Context context = getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        String englishVersionCode = sharedPreferences.getString("english_version", "KJV");
        oldEnglishVersion = englishVersionCode;
        // A stored code outside the four cases returns early, leaving no button checked and no
        // listener attached to the group.
        switch (englishVersionCode){
            case "NIV":
                rb = (RadioButton)findViewById(R.id.bible_version_niv);
                break;
            case "ESV":
                rb = (RadioButton)findViewById(R.id.bible_version_esv);
                break;
            case "KJV":
                rb = (RadioButton)findViewById(R.id.bible_version_kjv);
                break;
            case "WEB":
                rb = (RadioButton)findViewById(R.id.bible_version_web);
                break;
            default:
                return;
        }

        rb.setChecked(true);

        RadioGroup radioGroup = (RadioGroup)findViewById(R.id.englishVersionGroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                String versionCode;
                switch (checkedId){
                    case R.id.bible_version_niv:
                        versionCode = "NIV";
                        break;
                    case R.id.bible_version_esv:
                        versionCode = "ESV";
                        break;
                    case R.id.bible_version_kjv:
                        versionCode = "KJV";
                        break;
                    case R.id.bible_version_web:
                        versionCode = "WEB";
                        break;
                    default:
                        return;
                }
                Context context = getApplicationContext();
                SharedPreferences sharedPreferences = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                String firstCode = sharedPreferences.getString("first_bible_code", null);
                String secondCode = sharedPreferences.getString("second_bible_code", null);

                // Whichever member of the code pair is English is replaced with the new version.
                // For example, a local first code and a KJV second code become the same local code
                // and NIV after picking NIV.
                String firstLang = AudioLink.bibleMap.get(firstCode).getLanguage();
                if(firstLang.equalsIgnoreCase("English")){
                    editor.putString("first_bible_code", versionCode);
                }
                // The second code is null when only one Bible is shown, so it is checked before
                // its language is looked up.
                if(secondCode != null) {
                    String secondLang = AudioLink.bibleMap.get(secondCode).getLanguage();
                    if ("English".equalsIgnoreCase(secondLang)) {
                        editor.putString("second_bible_code", versionCode);
                    }
                }

                // english_version is always stored, so a later check of the English box in
                // initVersion uses this choice.
                editor.putString("english_version", versionCode);
                editor.commit();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_setting, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.back){
            // Result code 1 is set before closing, which tells the caller this screen was left
            // through the back item.
            setResult(RESULT_FIRST_USER);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
