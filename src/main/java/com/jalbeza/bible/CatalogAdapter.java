/*
 * Feeds an expandable list whose groups are BookItems showing a name, chapter count and expand
 * arrow, and whose children take one of three forms picked by the item type: a book row, a
 * bible-version row with select, download and settings controls, or a grid of chapter buttons.
 * Choices are stored in the "BIBLE" SharedPreferences and announced through a local broadcast with
 * action "com.jalbeza.audio" and status "onSelectChapter". Database downloads are handed to
 * AudioPlayService as a "downloadDatabase" start command. The caller sets bibleIndex before a
 * selection to say whether it fills the first or the second bible slot.
 */
package com.jalbeza.bible;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbeza.audio.AudioLink;
import com.jalbeza.audio.AudioPlayService;
import com.jalbeza.audio.DownloadButton;
import com.jalbeza.audio.DownloadTask;
import com.jalbeza.audio.SpeakPlayService;
import com.jalbeza.dto.BookItem;
import com.jalbeza.util.Util;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class CatalogAdapter extends BaseExpandableListAdapter {
	private Context context;
	private LayoutInflater mInflater;
	private List<BookItem> groupArray;
	private List<List<BookItem>> childArray;
	/**
	 * Set to the bible row's button just before a database download is requested, so it points at
	 * the most recently started download.
	 */
	public DownloadButton currentDownloadButton;
	/**
	 * Fixed width of the chapter grid; buildChapterView derives both the row count and each
	 * button's chapter number from it.
	 */
	public final int CHAPTERS_PER_ROW = 5;
	/**
	 * 0 makes selectBible write the first bible slot; any other value writes the second slot.
	 */
	public int bibleIndex;
	
	public CatalogAdapter(Context context, List<BookItem> groupArray, List<List<BookItem>> childArray){
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.groupArray = groupArray;
        this.childArray = childArray;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childArray.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Positions double as ids, which is why hasStableIds reports false.
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return childArray.get(groupPosition).size();
	}

	// Book, bible and chapter grid rows each get their own recycled views.
	@Override
	public int getChildTypeCount() {
		return 3;
	}

	@Override
	public int getChildType(int groupPosition, int childPosition) {
		// The item type must fall in 0..2 to match the three view types declared above.
		return childArray.get(groupPosition).get(childPosition).getItemType();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupArray.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groupArray.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		// Group rows are recycled; the holder cached in the view's tag avoids repeated
		// findViewById calls.
		if(convertView==null){
			convertView=mInflater.inflate(R.layout.list_group_view, null);
		}
		GroupHolder holder=getGroupHolder(convertView);
		BookItem g=groupArray.get(groupPosition);
		holder.name.setText(g.getName());
		// The count field shows the item's chapter count, converted to text by string
		// concatenation.
		holder.count.setText(""+g.getChapters());
		if(isExpanded){
			holder.indicator.setImageResource(R.drawable.indicator_expanded);
		}else{
			holder.indicator.setImageResource(R.drawable.indicator_unexpanded);
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}
	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	@Override
	public boolean isEmpty() {
		// Always reports non-empty, even when groupArray has no entries.
		return false;
	}
	
	/**
	 * Saves the chosen version as the first or second bible code and then tells listeners to
	 * reload. Every rejection shows a toast and returns before anything is written.
	 */
	private void selectBible(BookItem item){
		// Items flagged for download can only be chosen once their "<dbName>.db" file exists in
		// the local audio directory.
		if(item.getDownload()==1){
			String filePath = AudioLink.getLocalFilePath(context);
			String fileName = item.getDbName()+".db";
			File localFile = new File(filePath, fileName);
			if(!localFile.exists()){
				Toast.makeText(context, "Please download the bible at first!",
						Toast.LENGTH_LONG).show();
				return;
			}
		}
		SharedPreferences settings = context.getSharedPreferences("BIBLE", Activity.MODE_PRIVATE);
		Editor editor = settings.edit();
		// The two slots may not hold the same code; the comparison ignores case.
		if(this.bibleIndex==0){
			String secondBible = settings.getString("second_bible_code", null);
			if(secondBible!=null && item.getBibleCode().equalsIgnoreCase(secondBible)){
				Toast.makeText(context, "Can't select same bible version!",
						Toast.LENGTH_LONG).show();
				return;
			}
			editor.putString("first_bible_code", item.getBibleCode());
		}else{
			String firstBible = settings.getString("first_bible_code", null);
			// When no first bible is saved, equalsIgnoreCase(null) is false, so the choice is
			// allowed.
			if(item.getBibleCode().equalsIgnoreCase(firstBible)){
				Toast.makeText(context, "Can't select same bible version!",
						Toast.LENGTH_LONG).show();
				return;
			}
			editor.putString("second_bible_code", item.getBibleCode());
		}
		// commit writes synchronously, so the new code is already stored when the broadcast below
		// is handled.
		editor.commit();
		
		if(item.getAudioArray()==null){
		//if select speak bible, audio service should be reinit
			Intent intent = new Intent(context, SpeakPlayService.class);
			intent.setAction("init");
			context.startService(intent);
		}
				
		// This broadcast carries no bookId or chapterId, unlike the one sent from the chapter
		// grid.
		Intent intent = new Intent();
		intent.setAction("com.jalbeza.audio");
		intent.putExtra("status", "onSelectChapter");
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Binds a bible-version row. It reuses convertView when one is given, so every listener and
	 * visibility is reset here to stop state leaking from a previously bound item.
	 */
	private View buildBibleView(View convertView, final BookItem item, int groupPosition, int childPosition) {
		if(convertView==null){
			convertView=mInflater.inflate(R.layout.list_bible_view, null);
		}
		TextView nameView = (TextView)convertView.findViewById(R.id.group_name);
		nameView.setText(item.getName());
		
		TextView fullNameView = (TextView)convertView.findViewById(R.id.bible_full_name);
		fullNameView.setText(item.getFullName());
		
		Button selectButton = (Button)convertView.findViewById(R.id.selectBible);
		selectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectBible(item);
			}
		});
		
		DownloadButton downloadButton = (DownloadButton)convertView.findViewById(R.id.bibleDownload);
		// A download value of 0 hides the button; any other value shows it.
		if(item.getDownload()==0){
			downloadButton.setVisibility(View.GONE);
		}else{
			downloadButton.setVisibility(View.VISIBLE);
		}
		
		String filePath = AudioLink.getLocalFilePath(context);
		String fileName = item.getDbName()+".db";
		final File localFile = new File(filePath, fileName);
		// The spinner state reflects whether the database file is already on disk at bind time.
		if(localFile.exists()){
			downloadButton.setDownloadSuccess();
		}else{
			downloadButton.reset();
		}
		downloadButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// The file is checked again on click, because it may have finished downloading
				// after the row was bound.
				if(localFile.exists()){
					Toast.makeText(context, "File downloaded!",
											Toast.LENGTH_LONG).show();
				}else{
					DownloadButton downloadButton = (DownloadButton)v;
					// A click during an active download cancels it instead of starting another:
					// the download index is reset to 0 and the spinner stopped.
					if(DownloadTask.isDownloading){
						DownloadTask.downloadIndex=0;
						DownloadTask.cancelTask();
						downloadButton.stopSpin();
					}else{
						currentDownloadButton = downloadButton;
						String url = "https://www.bible-files.example/bible/db/"+item.getDbName()+".zip";
						// The URL is also stored as the button's tag, alongside the service
						// extras.
						downloadButton.setTag(url);
						
						Intent downloadIntent = new Intent(context.getApplicationContext(), AudioPlayService.class);
						downloadIntent.setAction("downloadDatabase");
						downloadIntent.putExtra("fileName", item.getDbName()+".zip");
						downloadIntent.putExtra("url", url);
						context.startService(downloadIntent);
					}
				}
			}
		});
				
		final View settingView = convertView.findViewById(R.id.setting);
		// The settings icon appears only for items with a positive chapter count.
		if(item.getChapters()>0){
			settingView.setVisibility(View.VISIBLE);	
		}else{
			settingView.setVisibility(View.GONE);
		}
		settingView.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				showConfigView(context, item);
			}
		});
		return convertView;
	}
	
	private void showConfigView(Context context, final BookItem bookItem){
		// The OK button's listener does nothing; each setting is saved the moment its control
		// changes, so closing the dialog only dismisses it.
		DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
		};
		View configView = buildConfigView(bookItem);
		AlertDialog configDialog = new AlertDialog.Builder(context)
		.setView(configView)
		.setPositiveButton("OK", dialogOnClickListener)
		.create();
		configDialog.setTitle("Config Bible");
		configDialog.show();
	}
	
	/**
	 * Builds the settings dialog content from the item's JSON arrays. When there are fewer than
	 * two audio choices and no other options, it returns an empty gray layout.
	 */
	private View buildConfigView(final BookItem bookItem){
		LinearLayout llayout = new LinearLayout(context);
		llayout.setBackgroundColor(Color.LTGRAY);
		if((bookItem.getAudioArray()==null || bookItem.getAudioArray().length()<2) &&
				(bookItem.getOtherArray()==null || bookItem.getOtherArray().length()==0)){
			return llayout;
		}
		int common_padding = (int)Util.convertDp2Px(context, 10);
		llayout.setPadding(common_padding*2, common_padding, 0, common_padding);
		llayout.setOrientation(LinearLayout.VERTICAL);
		llayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		SharedPreferences settings = context.getSharedPreferences("BIBLE", Activity.MODE_PRIVATE);
		//add select
		if(bookItem.getAudioArray()!=null && bookItem.getAudioArray().length()>1){
			// Each bible has its own saved audio type, stored under "audio_type_" plus the bible
			// code.
			final String key = "audio_type_"+bookItem.getBibleCode();
			String currentType = settings.getString(key, null);
			RadioGroup rgroup = new RadioGroup(context);
			TextView typeView = new TextView(context);
			typeView.setText("Audio Type:");
			typeView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			llayout.addView(typeView);
			rgroup.setPadding(0, 0, 0, common_padding);
			rgroup.setOrientation(LinearLayout.VERTICAL);
			for(int i=0;i<bookItem.getAudioArray().length();i++){
				JSONObject jobj = bookItem.getAudioArray().optJSONObject(i);
				RadioButton radioButton = new RadioButton(context);
				String buttonName = jobj.optString("name");
				String buttonTag = jobj.optString("code");
				radioButton.setText(buttonName);
				radioButton.setTag(buttonTag);
				rgroup.addView(radioButton);
				// With nothing saved, the first entry is checked; otherwise the entry whose "code"
				// matches the saved value (ignoring case) is checked.
				if(currentType==null && i==0){
					radioButton.setChecked(true);
				}
				if(currentType!=null && currentType.equalsIgnoreCase(buttonTag)){
					radioButton.setChecked(true);
				}
			}
			// The listener is attached after the initial checks, so building the dialog never
			// writes preferences.
			rgroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() { 
				public void onCheckedChanged(RadioGroup group, int checkedId) { 
					RadioButton radioButton = (RadioButton) group.findViewById(checkedId); 
					SharedPreferences settings = context.getSharedPreferences("BIBLE", Activity.MODE_PRIVATE);
					Editor editor = settings.edit();
					// The tag holds the entry's "code", which is what gets saved.
					editor.putString(key, radioButton.getTag()+"");
					editor.commit();
				}
			});
			llayout.addView(rgroup);
		}
		
		//add others
		if(bookItem.getOtherArray()!=null && bookItem.getOtherArray().length()>0){
			for(int i=0;i<bookItem.getOtherArray().length();i++){
				JSONObject jobj = bookItem.getOtherArray().optJSONObject(i);
				final String Label = jobj.optString("name");
				// Only entries of type "checkbox" produce a control; entries of any other type are
				// skipped.
				String type = jobj.optString("type");
				int defaultValue = jobj.optInt("default");
				final String key = jobj.optString("code");
				if("checkbox".equalsIgnoreCase(type)){
					// With nothing saved under the entry's "code" key, the box starts checked only
					// when "default" is 1.
					boolean checked = settings.getBoolean(key, (defaultValue==1));
					CheckBox checkBox = new CheckBox(context);
					checkBox.setText(Label);
					checkBox.setChecked(checked);
					checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							SharedPreferences settings = context.getSharedPreferences("BIBLE", Activity.MODE_PRIVATE);
							Editor editor = settings.edit();
							editor.putBoolean(key, isChecked);
							editor.commit();
						}
					});
					llayout.addView(checkBox);
				}
			}
		}
		return llayout;
	}
	
	/**
	 * Builds a fresh table on every call and never reuses convertView. The row count is the
	 * chapter count divided by CHAPTERS_PER_ROW, rounded up: 12 chapters gives 12/5 = 2 with
	 * remainder 2, so 3 rows.
	 */
	private View buildChapterView(View convertView, final BookItem item){
		TableLayout tableLayout=new TableLayout(context);
		int cellWidth = (int)Util.convertDp2Px(context, 65);
		int lines = item.getChapters()%CHAPTERS_PER_ROW==0?
				item.getChapters()/CHAPTERS_PER_ROW:item.getChapters()/CHAPTERS_PER_ROW+1;
		for (int i=0; i<lines; i++){
			TableRow row = new TableRow(context);
			row.setLayoutParams(new TableRow.LayoutParams(
					TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
			for(int k=0; k<CHAPTERS_PER_ROW; k++){
				// Chapter numbers start at 1. In row 2 of a 12-chapter book, k=0 and k=1 give
				// chapters 11 and 12, and at k=2 the index 12 reaches the count and the row ends.
				final int chapterId = i*CHAPTERS_PER_ROW+k+1;
				if(i*CHAPTERS_PER_ROW+k>=item.getChapters()){
					break;
				}
				final int bookId = item.getId();
				Button button = new Button(context);
				button.setLayoutParams(new TableRow.LayoutParams(
						cellWidth, (int)(cellWidth*0.6)));
				button.setText("" + chapterId);
				button.setPadding(0, 0, 0, 0);
				row.addView(button);
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The bookId comes from the grid item's own id, and both ids are sent so a
						// listener can open that exact chapter.
						Intent intent = new Intent();
						intent.setAction("com.jalbeza.audio");
						intent.putExtra("status", "onSelectChapter");
						intent.putExtra("bookId", bookId);
						intent.putExtra("chapterId", chapterId);
						LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
					}
				});
			}
			tableLayout.addView(row);
		}
		return tableLayout;
	}
	
	private View buildBookView(View convertView, final BookItem item){
		// A new layout is inflated every time, so a recycled view is never reused for book rows.
		convertView=mInflater.inflate(R.layout.list_book_view, null);
		// The book layout is read through the same holder as group rows, filling the name and
		// count fields.
		GroupHolder holder=getGroupHolder(convertView);
		String bookName = item.getName();
		holder.name.setText(bookName);
		holder.count.setText(item.getChapters()+"");
		return convertView;
	}
	
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		final BookItem item = childArray.get(groupPosition).get(childPosition);
		int itemType = item.getItemType();
		// 0 = book, 1 = bible, 2 = chapter grid
		switch(itemType){
			case BookItem.TYPE_BOOK_ITEM:
				convertView = buildBookView(convertView, item);
				break;
			case BookItem.TYPE_CHAPTER:
				convertView = buildChapterView(convertView, item);
				break;
			case BookItem.TYPE_BIBLE_ITEM:
				convertView = buildBibleView(convertView, item, groupPosition, childPosition);
				break;
		}
		return convertView;
	}

	/**
	 * The holder is created once per view and cached in its tag, so later binds reuse the same
	 * lookups.
	 */
	private GroupHolder getGroupHolder(View convertView) {
		GroupHolder holder=(GroupHolder)convertView.getTag();
		if(holder==null){
			holder=new GroupHolder(convertView);
			convertView.setTag(holder);
		}
		return holder;
	}
	/**
	 * Holds the name, expand-arrow and count views looked up from a group or book row.
	 */
	private class GroupHolder{
        TextView name;
        ImageView indicator;
        TextView count;
        public GroupHolder(View view){
            name=(TextView)view.findViewById(R.id.group_name);
            indicator=(ImageView)view.findViewById(R.id.group_indicator);
            count=(TextView)view.findViewById(R.id.online_count);
        }
    }
}
