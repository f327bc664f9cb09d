package ru.miterix.quickanswers.adapters;

import android.content.Context;
import android.database.Cursor;

/**
 * The list adapter of the same rows, laid out as a spinner and its drop-down list.
 */
public class SpinnerSubjectsCursorAdapter extends ListViewSubjectsCursorAdapter {
    public SpinnerSubjectsCursorAdapter(Context context, Cursor c, int flags) {
        super(context, android.R.layout.simple_spinner_item, c, flags);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
