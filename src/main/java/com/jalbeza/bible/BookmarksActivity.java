/*
 * Lists the bookmarked verses stored in the note database, highest id first, and returns the
 * tapped bookmark's location to the caller. Static helpers let other screens read the bookmarks of
 * one chapter and insert or delete a single verse bookmark. Each helper opens the database through
 * NotesActivity.getNoteDatabase and closes it. initBookmark fills bookmarkList, which the adapter
 * uses by reference, so changing that list and notifying the adapter is how the view updates.
 * Swiping a row left deletes it by id. Tapping a row sets result 100 with book, chapter, verse and
 * bibleCode extras and closes the screen.
 */
package com.jalbeza.bible;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This is the page used to display verses which user have bookmarked.
 */
public class BookmarksActivity extends BaseActivity {

    /**
     * Shared with the adapter, so a list index is the same as an adapter position.
     */
    private List<BookmarkInfo> bookmarkList = new ArrayList<>();
    private RecyclerView bookmarkView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmarks);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        initBookmark(this);
    }

    /**
     * Returns only book, chapter, verse and code for each match; id, book name and content stay
     * unset. For enabledBible ["A","B"] the clause becomes in (?,?) with A and B bound in order.
     * An empty list gives in (), which SQLite accepts and which matches no rows.
     */
    public static List<BookmarkInfo> getBookmarkList(Context context, int book, int chapter, List<String> enabledBible) {
        // bible codes are bound as parameters, one placeholder per code
        String placeholders = TextUtils.join(",", Collections.nCopies(enabledBible.size(), "?"));
        String[] bibleCodes = new String[enabledBible.size()];
        for (int i = 0; i < bibleCodes.length; i++) {
            bibleCodes[i] = String.valueOf(enabledBible.get(i));
        }
        SQLiteDatabase db = NotesActivity.getNoteDatabase(context);
        // Book and chapter are ints written straight into the SQL text, while the bible codes go
        // through the bound placeholders.
        Cursor cursor = db.rawQuery("select bible_code,verse_id from bookmark " +
                "where book_id = " + book + " and chapter_id = " + chapter + " and bible_code in (" + placeholders + ")", bibleCodes);
        List<BookmarkInfo> bookmarkList = new ArrayList<>();
        while (cursor.moveToNext()) {
            int verse = cursor.getInt(cursor.getColumnIndex("verse_id"));
            String code = cursor.getString(cursor.getColumnIndex("bible_code"));
            BookmarkInfo info = new BookmarkInfo(book, chapter, verse, code);
            bookmarkList.add(info);
        }
        cursor.close();
        // The database is closed before returning, so callers get plain objects that hold no
        // cursor or connection.
        db.close();
        return bookmarkList;
    }

    /**
     * The delete flag chooses between removing the row that matches all four keys and inserting a
     * new row that also stores the book name and verse text. Bookmark text is not needed for a
     * delete.
     */
    public static void bookmark(Context context, String bookName, String text, int book, int chapter, int verse, String bibleCode, boolean delete) {
        SQLiteDatabase db = NotesActivity.getNoteDatabase(context);
        try {
            if (delete) {
                db.execSQL("delete from bookmark where book_id = ? and chapter_id = ? and verse_id = ? and bible_code = ?",
                        new Object[]{book, chapter, verse, bibleCode});
            } else {
                db.execSQL("insert into bookmark(book_id,chapter_id,verse_id,bible_code,book_name,content) values(?,?,?,?,?,?)",
                        new Object[]{book, chapter, verse, bibleCode, bookName, text});
            }
        } catch (SQLException e) {
            Log.e("jalbeza", "bookmark:" + bookName + " " + book + " " + chapter + " " + verse, e);
        }
        // Also reached after a caught SQLException, because the catch above does not rethrow.
        db.close();
    }

    void initBookmark(Context context) {
        // Clearing first means a reload does not duplicate entries.
        bookmarkList.clear();
        SQLiteDatabase db = NotesActivity.getNoteDatabase(context);
        Cursor cursor = db.rawQuery("select id,book_id,chapter_id,verse_id,bible_code,book_name,content from bookmark order by id desc", null);
        while (cursor.moveToNext()) {
            BookmarkInfo info = new BookmarkInfo();
            info.id = cursor.getInt(cursor.getColumnIndex("id"));
            info.bookId = cursor.getInt(cursor.getColumnIndex("book_id"));
            info.chapterId = cursor.getInt(cursor.getColumnIndex("chapter_id"));
            info.verseId = cursor.getInt(cursor.getColumnIndex("verse_id"));
            info.bibleCode = cursor.getString(cursor.getColumnIndex("bible_code"));
            info.bookName = cursor.getString(cursor.getColumnIndex("book_name"));
            info.content = cursor.getString(cursor.getColumnIndex("content"));
            bookmarkList.add(info);
        }
        cursor.close();
        db.close();

        bookmarkView = (RecyclerView) findViewById(R.id.bookmark_recyclerview);
        // Exceptions thrown while laying out rows are logged and swallowed, so a layout failure
        // does not reach the crash handler installed by BaseActivity.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (Exception ex) {
                    Log.e("jalbeza", "bookmark error:" + ex.getMessage(), ex);
                }
            }
        };
        bookmarkView.setLayoutManager(layoutManager);
        BookmarkRecyclerViewAdapter adapter = new BookmarkRecyclerViewAdapter(this, bookmarkList);
        bookmarkView.setAdapter(adapter);
        adapter.setOnItemClickListener(new BookmarkRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                clickBookmarkItem(position);
            }
        });


        // No drag directions and only START swipes, which is leftward in a left-to-right layout;
        // onSwiped turns that swipe into a delete.
        ItemTouchHelper.SimpleCallback itemTouchHelperCallback = new SwipeCallback(0, ItemTouchHelper.START);
        new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(bookmarkView);
    }

    /**
     * The index comes from the row's view tag, set when the row was bound.
     */
    void clickBookmarkItem(int i) {
        BookmarkInfo info = bookmarkList.get(i);
        Intent intent = new Intent();
        intent.putExtra("book", info.bookId);
        intent.putExtra("chapter", info.chapterId);
        intent.putExtra("verse", info.verseId);
        intent.putExtra("bibleCode", info.bibleCode);
        // The caller tells a bookmark pick apart from other returns by the fixed result code 100
        // and reads the location from the extras.
        setResult(100, intent);
        finish();
    }

    void deleteBookmark(int position) {
        BookmarkInfo info = bookmarkList.get(position);
        SQLiteDatabase db = NotesActivity.getNoteDatabase(this);
        // Deletes by the row id loaded in initBookmark, so the other rows of the same verse stay.
        db.execSQL("delete from bookmark where id = ?", new Object[]{info.id});
        db.close();
        // The adapter reads this same list, so removing here and then notifying drops the row and
        // rebinds the rows from position onward, whose position tags moved up.
        bookmarkList.remove(position);
        bookmarkView.getAdapter().notifyItemRemoved(position);
        bookmarkView.getAdapter().notifyItemRangeChanged(position, bookmarkList.size() - position);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_setting, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.back) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    static class BookmarkTextViewHolder extends RecyclerView.ViewHolder {
        TextView mTextView;

        public BookmarkTextViewHolder(View view) {
            super(view);
            mTextView = view.findViewById(R.id.bookmark_text_view);
        }
    }

    /**
     * Holds no data of its own beyond the shared list, and sends taps to one listener with the row
     * position.
     */
    static class BookmarkRecyclerViewAdapter extends RecyclerView.Adapter<BookmarkTextViewHolder> implements View.OnClickListener {
        private final Context mContext;
        private final List<BookmarkInfo> bookmarkList;

        public BookmarkRecyclerViewAdapter(Context context, List<BookmarkInfo> bookmarkList) {
            mContext = context;
            this.bookmarkList = bookmarkList;
        }

        @Override
        public BookmarkTextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            View view = inflater.inflate(R.layout.bookmark_item_layout, parent, false);
            // The adapter is the click listener for every row and finds which row was tapped
            // through the view tag.
            view.setOnClickListener(this);
            BookmarkTextViewHolder holder = new BookmarkTextViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(BookmarkTextViewHolder holder, int position) {
            BookmarkInfo info = bookmarkList.get(position);
            // The header is "name chapter:verse" in an h2 heading, followed by the stored text as
            // HTML; for example "John", 3, 16 gives John 3:16 as the heading.
            String content = "<h2>" + info.bookName + " " + info.chapterId + ":" + info.verseId + "</h2>\n" + info.content;
            // The position is stored at bind time and read back in onClick; rebinding after a
            // delete refreshes it.
            holder.itemView.setTag(position);
            holder.mTextView.setText(Html.fromHtml(content));
        }

        @Override
        public int getItemCount() {
            return bookmarkList.size();
        }

        private OnItemClickListener mOnItemClickListener;

        @Override
        public void onClick(View view) {
            // Taps before a listener is set are ignored.
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(view, (Integer) view.getTag());
            }
        }

        public interface OnItemClickListener {
            public void onItemClick(View view, int position);
        }

        public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
            this.mOnItemClickListener = mOnItemClickListener;
        }
    }

    /**
     * An inner class, so it can call deleteBookmark on the activity that holds it.
     */
    class SwipeCallback extends ItemTouchHelper.SimpleCallback {

        public SwipeCallback(int dragDirs, int swipeDirs) {
            super(dragDirs, swipeDirs);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Returning false means rows can never be reordered by dragging.
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // The adapter position is used as the list index for deleteBookmark.
            int position = viewHolder.getAdapterPosition();

            if (direction == ItemTouchHelper.START) {
                BookmarksActivity.this.deleteBookmark(position);
            }
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                View itemView = viewHolder.itemView;
                // The icon is a square one third of the row height, inset by that size from the
                // right, top and bottom. For a row 90 pixels high, width is 30, so the icon covers
                // right minus 60 to right minus 30 and top plus 30 to bottom minus 30.
                float height = (float) itemView.getBottom() - (float) itemView.getTop();
                float width = height / 3;

                // dX is negative while the row slides left; the gray background grows from the
                // right edge by the absolute value of dX.
                if (dX < 0) {
                    Paint p = new Paint();
                    p.setColor(Color.LTGRAY);
                    RectF background = new RectF((float) itemView.getRight() + dX, (float) itemView.getTop(), (float) itemView.getRight(), (float) itemView.getBottom());
                    c.drawRect(background, p);
                    // The icon is decoded again on every draw call during the swipe.
                    Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.delete);
                    RectF icon_dest = new RectF((float) itemView.getRight() - 2 * width, (float) itemView.getTop() + width, (float) itemView.getRight() - width, (float) itemView.getBottom() - width);
                    c.drawBitmap(icon, null, icon_dest, p);
                }
            }
            // The base class moves the row itself, drawn over the background and icon.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    /**
     * A plain holder for one bookmark; rows built with the four-argument constructor keep id 0 and
     * a null name and content.
     */
    public static class BookmarkInfo {
        int id;
        int bookId;
        int chapterId;
        int verseId;
        String bibleCode;
        String bookName;
        String content;

        public BookmarkInfo() {
        }

        public BookmarkInfo(int book, int chapter, int verse, String code) {
            this.bookId = book;
            this.chapterId = chapter;
            this.verseId = verse;
            this.bibleCode = code;
        }
    }
}
