/*
 * Builds the display settings screen: background choice, font size and whether the toolbar
 * scrolls. Each is read from the "BIBLE" preferences when the screen opens and written back with a
 * synchronous commit as soon as its control changes. onCreate wires the three sections one after
 * another, and they share no state other than that preferences file.
 */
package com.jalbeza.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jalbeza.bible.R;

public class FontColorSettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.font_color_setting);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);

        initBackground();
        initFont();
        initToolbarScroll();
    }

    void initToolbarScroll(){
        Context context = getApplicationContext();
        final SharedPreferences sharedPreferences = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        // toolbar_scroll defaults to true; the listener reuses the captured preferences object
        // instead of fetching it again.
        boolean toolbarScroll = sharedPreferences.getBoolean("toolbar_scroll", true);
        CheckBox cb = (CheckBox)findViewById(R.id.toobar_scroll);
        cb.setChecked(toolbarScroll);

        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("toolbar_scroll", isChecked);
                editor.commit();
            }
        });
    }

    void initFont(){
        Context context = getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        int fontSize = sharedPreferences.getInt("font_size", 18);
        SeekBar seekBar = (SeekBar)findViewById(R.id.sb_font_size);
        // Progress is the font size minus 10, so the default 18 shows as progress 8 and progress 0
        // means size 10; the listener adds the 10 back.
        seekBar.setProgress(fontSize - 10);

        final TextView tvFontSize = (TextView)findViewById(R.id.text_view_font_size);
        // The sample text is sized to the stored value so the user sees the font before changing
        // it.
        tvFontSize.setTextSize(fontSize);
        final TextView tvFontSizeLabel = (TextView)findViewById(R.id.tv_font_size_label);
        tvFontSizeLabel.setText("Font Size:" + fontSize);
        // The listener is attached after setProgress, so the initial position writes nothing.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // This handler runs on every step of a drag, committing and redrawing the sample
                // each time.
                int fontSize = seekBar.getProgress() + 10;

                Context context = getApplicationContext();
                SharedPreferences sharedPreferences = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("font_size", fontSize);
                editor.commit();

                tvFontSize.setTextSize(fontSize);
                tvFontSizeLabel.setText("Font Size:" + fontSize);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    void initBackground(){
        Context context = getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        int bg = sharedPreferences.getInt("background", 0);
        // Stored index bg is mapped to the view id named "background" plus bg+1 through a runtime
        // lookup, so a stored 0 checks background1.
        RadioButton rb = (RadioButton)findViewById(getResources().
                getIdentifier("background" + (bg + 1), "id", getPackageName()));
        // When the lookup finds no button, the method returns before any listener is attached.
        if(rb == null){
            return;
        }
        rb.setChecked(true);

        RadioGroup radioGroup = (RadioGroup)findViewById(R.id.backgroundGroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                RadioGroup rbg = (RadioGroup)findViewById(R.id.backgroundGroup);
                int count = rbg.getChildCount();

                // The checked id is compared with background1 through backgroundN, where N is the
                // group's child count, and the zero-based index of the match is stored, so
                // checking background3 stores 2; an id with no match stores nothing.
                for(int j = 0; j < count; j++){
                    int id = getResources().getIdentifier("background" + (j + 1), "id", getPackageName());
                    if(id == checkedId){
                        Context context = getApplicationContext();
                        SharedPreferences sharedPreferences = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putInt("background", j);
                        editor.commit();
                        break;
                    }
                }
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
            // Closes without setting a result.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
