package ru.miterix.quickanswers.adapters;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/**
 * Shows the subject column of each row in the item layout's text1; the item ids are the rows' _id.
 */
public class ListViewSubjectsCursorAdapter extends SimpleCursorAdapter {
    public ListViewSubjectsCursorAdapter(Context context, int layout, Cursor c, int flags) {
        super(context, layout, c, new String[]{"subject"}, new int[]{android.R.id.text1}, flags);
    }
}
