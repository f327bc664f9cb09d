/*
 * Lists every subject from the SQLite database and lets the user open one to see its themes, or
 * add, edit and delete subjects. Each onResume requeries SUBJECTS in the current sortOrder and
 * gives the cursor to the list adapter. A long press starts a multi-choice action mode kept in
 * CAB: edit opens NewTextActivity for one subject, and delete opens a confirmation dialog that
 * removes rows through Helper and reloads by calling onResume. The sort dialog sets sortOrder and
 * reloads the same way.
 */
package ru.miterix.quickanswers;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import ru.miterix.quickanswers.adapters.ListViewSubjectsCursorAdapter;
import ru.miterix.quickanswers.database.DBHelper;
import ru.miterix.quickanswers.utility.Helper;

public class SubjectsActivity extends AppCompatActivity {
    /**
     * Column names passed as the ORDER BY argument: "subject" sorts by name text, "_id" by row id.
     */
    private final String ORDER_ALPHABET = "subject";
    private final String ORDER_ID = "_id";
    /**
     * Set when the action mode starts and never set back to null, so after the first selection it
     * stays non-null for onResume and the delete dialog.
     */
    ActionMode CAB = null;
    ListViewSubjectsCursorAdapter adapter;
    ListView LV_subjects;
    DBHelper dbHelper;
    SQLiteDatabase db;

    /**
     * Held only in memory, so it returns to ORDER_ID whenever onCreate runs.
     */
    String sortOrder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subjects);

        sortOrder = ORDER_ID;

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        LV_subjects = (ListView) findViewById(R.id.activity_subjects_ListView);
        LV_subjects.setEmptyView(findViewById(R.id.activity_subjects_TextView_emptyView));
        // The adapter starts with no cursor; onResume supplies one through changeCursor, which
        // closes the cursor it replaces.
        adapter = new ListViewSubjectsCursorAdapter(this, R.layout.list_view_item_subject,
                null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        LV_subjects.setAdapter(adapter);

        LV_subjects.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        LV_subjects.setMultiChoiceModeListener(listener);

        LV_subjects.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getApplicationContext(), ThemesActivity.class);
                // For a CursorAdapter the id is the row's _id, so ThemesActivity gets the SUBJECTS
                // row id.
                intent.putExtra("EXTRA_SUBJECT", id);
                startActivity(intent);
            }
        });

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.activity_subjects_fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), NewTextActivity.class);
                // action code for adding a subject
                intent.putExtra(NewTextActivity.ACTION, NewTextActivity.NEW_SUBJECT);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Ends any open selection before requerying, so no checked rows are left over from the old
        // cursor.
        if (CAB != null) {
            CAB.finish();
        }

        // One helper for the screen's life; getWritableDatabase gives back its open database.
        if (dbHelper == null) {
            dbHelper = new DBHelper(this);
        }
        db = dbHelper.getWritableDatabase();
        // No filter, so every subject is listed; the adapter owns this cursor and closes it at the
        // next changeCursor.
        Cursor cursor = db.query("SUBJECTS", null, null, null, null, null, sortOrder);
        adapter.changeCursor(cursor);

        // The subtitle is the resource text with the count appended, e.g. the prefix and "4" for
        // four subjects.
        getSupportActionBar().setSubtitle(getString(R.string.activity_subjects_actionBar_subtitle) +
                Integer.toString(cursor.getCount()));
    }

    /**
     * Closes the database that the screen has used since its first resume.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        dbHelper.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_subjects, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // The sort item opens the sort dialog; every other item, including the up arrow, goes to
        // the superclass.
        switch (item.getItemId()) {
            case R.id.menu_activity_subjects_sort_order:
                changeSortOrderDialog().show();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    AbsListView.MultiChoiceModeListener listener = new AbsListView.MultiChoiceModeListener() {
        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // Counts all checked ids after each change, so the title ends in the number of
            // selected rows, e.g. "2".
            int SELECTION = LV_subjects.getCheckedItemIds().length;
            mode.setTitle(getString(R.string.action_mode_title_selection) + " " + Integer.toString(SELECTION));
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_action_mode_subjects, menu);
            CAB = mode;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_action_mode_subjects_edit:
                    // Edit needs exactly one checked row; otherwise a snackbar is shown and the
                    // mode stays open.
                    if (LV_subjects.getCheckedItemCount() == 1) {
                        Intent intent = new Intent(getApplicationContext(), NewTextActivity.class);
                        // action code for editing a subject
                        intent.putExtra(NewTextActivity.ACTION, NewTextActivity.EDIT_SUBJECT);
                        intent.putExtra("EXTRA_SUBJECT", LV_subjects.getCheckedItemIds()[0]);
                        startActivity(intent);
                    }

                    else {
                        Snackbar.make(findViewById(R.id.activity_subjects_CoordinatorLayout),
                                R.string.snackbar_more_than_one_items_selected, Snackbar.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.menu_action_mode_subjects_delete:
                    // The checked ids are captured now and passed to the dialog, so later changes
                    // to the selection do not affect it.
                    deletingDialog(LV_subjects.getCheckedItemIds()).show();
                    break;
            }

            // Every branch returns false; the mode ends through the delete dialog's OK or through
            // onResume after the edit screen returns.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

        }
    };

    /**
     * Builds a dialog with the current order preselected; OK stores the choice and reloads through
     * onResume, while Cancel leaves sortOrder unchanged.
     */
    private Dialog changeSortOrderDialog() {
        final Dialog dialog = new Dialog(this, R.style.dialog);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_sort_order);

        Button B_cancel = (Button) dialog.findViewById(R.id.dialog_sort_order_button_cancel);
        Button B_ok = (Button) dialog.findViewById(R.id.dialog_sort_order_button_ok);
        final RadioButton RB_alphabet = (RadioButton) dialog.findViewById(R.id.dialog_sort_order_RadioButton_alphabet);
        final RadioButton RB_id = (RadioButton) dialog.findViewById(R.id.dialog_sort_order_RadioButton_id);

        if (sortOrder.equals(ORDER_ID)) {
            RB_id.setChecked(true);
        }
        else {
            RB_alphabet.setChecked(true);
        }

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.dialog_sort_order_button_cancel:
                        dialog.cancel();
                        break;
                    case R.id.dialog_sort_order_button_ok:
                        // If neither radio button is checked, sortOrder keeps its old value, yet
                        // the list is still reloaded.
                        if (RB_alphabet.isChecked()) {
                            sortOrder = ORDER_ALPHABET;
                        }
                        else if (RB_id.isChecked()) {
                            sortOrder = ORDER_ID;
                        }

                        dialog.cancel();
                        // onResume is called directly to requery with the new order.
                        onResume();
                        break;
                }
            }
        };

        B_cancel.setOnClickListener(listener);
        B_ok.setOnClickListener(listener);

        return dialog;
    }

    /**
     * Confirmation dialog for deleting the given subject ids; Cancel, back or a tap outside close
     * it with no change.
     */
    private Dialog deletingDialog(final long ids[]) {
        final Dialog dialog = new Dialog(this, R.style.dialog);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_deleting);

        Button B_cancel = (Button) dialog.findViewById(R.id.dialog_deleting_button_cancel);
        Button B_ok = (Button) dialog.findViewById(R.id.dialog_deleting_button_ok);
        TextView TV_message = (TextView) dialog.findViewById(R.id.dialog_deleting_TextView_message);
        TextView TV_title = (TextView) dialog.findViewById(R.id.dialog_deleting_TextView_title);

        TV_message.setText(getString(R.string.dialog_deleting_TextView_message_subjects));
        TV_title.setText(getString(R.string.dialog_deleting_TextView_title_subjects));

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.dialog_deleting_button_cancel:
                        dialog.cancel();
                        break;
                    case R.id.dialog_deleting_button_ok:
                        // Deletes through the db opened in onResume, then ends the action mode
                        // before reloading, so the requeried list shows no checked rows.
                        Helper.deleteSubjects(ids, db);
                        CAB.finish();
                        dialog.cancel();
                        onResume();
                        break;
                }
            }
        };

        B_cancel.setOnClickListener(listener);
        B_ok.setOnClickListener(listener);

        return dialog;
    }
}
