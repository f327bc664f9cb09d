package ru.miterix.quickanswers.adapters;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/**
 * Shows the theme column of each row in the item layout's text1; the item ids are the rows' _id.
 */
public class ListViewThemesCursorAdapter extends SimpleCursorAdapter {
    public ListViewThemesCursorAdapter(Context context, int layout, Cursor c, int flags) {
        super(context, layout, c, new String[]{"theme"}, new int[]{android.R.id.text1}, flags);
    }
}
