package ru.miterix.quickanswers.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.SimpleCursorAdapter;

/**
 * Shows the answer column of each row in the item layout's text1; the item ids are the rows' _id.
 * Its callers build it before their database is open, so db is not used.
 */
public class ListViewAnswersCursorAdapter extends SimpleCursorAdapter {
    public ListViewAnswersCursorAdapter(Context context, int layout, Cursor c, int flags, SQLiteDatabase db) {
        super(context, layout, c, new String[]{"answer"}, new int[]{android.R.id.text1}, flags);
    }
}
