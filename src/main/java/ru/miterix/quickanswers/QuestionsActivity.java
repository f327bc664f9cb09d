/*
 * Shows the questions of one theme from the SQLite database and lets the user open, add, edit,
 * move or delete them. The theme and subject ids come in as intent extras in onCreate. Each
 * onResume reads both header names, then queries QUESTIONS for that theme in the current sortOrder
 * and gives the cursor to the list adapter. Long-pressing starts a multi-choice action mode kept
 * in CAB; its move and delete dialogs change rows through Helper on the shared db, end the mode
 * and call onResume again to reload. The sort dialog only changes sortOrder and reloads the same
 * way.
 */
package ru.miterix.quickanswers;

import android.app.Dialog;
import android.content.DialogInterface;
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
import android.widget.Spinner;
import android.widget.TextView;

import ru.miterix.quickanswers.adapters.ListViewQuestionCursorAdapter;
import ru.miterix.quickanswers.adapters.SpinnerSubjectsCursorAdapter;
import ru.miterix.quickanswers.adapters.SpinnerThemesCursorAdapter;
import ru.miterix.quickanswers.database.DBHelper;
import ru.miterix.quickanswers.utility.Helper;

public class QuestionsActivity extends AppCompatActivity {
    /**
     * Column names passed as the ORDER BY argument of the QUESTIONS query: "question" sorts by the
     * question text, "_id" by row id.
     */
    private final String ORDER_ALPHABET = "question";
    private final String ORDER_ID = "_id";
    /**
     * Theme and subject ids read once in onCreate; each is 0 when its extra is absent, because 0
     * is the default given to getLongExtra.
     */
    private long extra_theme;
    private long extra_subject;
    /**
     * Set when the action mode starts and never set back to null, so once a selection has been
     * made it stays non-null; onResume and the dialogs call finish on it.
     */
    ActionMode CAB;
    TextView TV_theme;
    TextView TV_subject;
    ListViewQuestionCursorAdapter adapter;
    ListView LV_questions;
    DBHelper dbHelper;
    SQLiteDatabase db;
    /**
     * ORDER BY value for the QUESTIONS query, always one of the two constants; it is held only in
     * memory, so it returns to ORDER_ID whenever onCreate runs.
     */
    String sortOrder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_questions);

        sortOrder = ORDER_ID;
        extra_theme = getIntent().getLongExtra("EXTRA_THEME", 0);
        extra_subject = getIntent().getLongExtra("EXTRA_SUBJECT", 0);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TV_theme = (TextView) findViewById(R.id.activity_questions_TextView_theme);
        TV_subject = (TextView) findViewById(R.id.activity_questions_TextView_subject);
        LV_questions = (ListView) findViewById(R.id.activity_questions_ListView);
        LV_questions.setEmptyView(findViewById(R.id.activity_questions_TextView_emptyView));
        // The adapter starts without a cursor; onResume supplies one through changeCursor, which
        // closes the cursor it replaces, so list cursors are never closed by hand here.
        adapter = new ListViewQuestionCursorAdapter(this, R.layout.list_view_item_question, null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        LV_questions.setAdapter(adapter);

        // A long press starts the modal action mode handled by listener, while a plain tap still
        // reaches the item click listener below.
        LV_questions.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        LV_questions.setMultiChoiceModeListener(listener);

        LV_questions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent(getApplicationContext(), AnswersActivity.class);
                // For a CursorAdapter the id is the row's _id, so AnswersActivity gets the
                // QUESTIONS row id, passed on with the subject and theme ids.
                intent.putExtra("EXTRA_QUESTION", id);
                intent.putExtra("EXTRA_SUBJECT", extra_subject);
                intent.putExtra("EXTRA_THEME", extra_theme);
                startActivity(intent);
            }
        });

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.activity_questions_fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), NewTextActivity.class);
                // action code for adding a question
                intent.putExtra(NewTextActivity.ACTION, NewTextActivity.NEW_QUESTION);
                // Only the theme id is sent, since a new question is attached to the theme on
                // show.
                intent.putExtra("EXTRA_THEME", extra_theme);
                startActivity(intent);
            }
        });
    }

    /**
     * Reloads both headers and the list on every resume, so edits made in
     * NewTextActivity or AnswersActivity show up on return. The dialogs also call this directly to
     * refresh.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Ends any open selection before the list is requeried, so no checked rows are left over
        // from the old cursor.
        if (CAB != null) {
            CAB.finish();
        }

        // One helper for the screen's life; getWritableDatabase gives back its open database.
        if (dbHelper == null) {
            dbHelper = new DBHelper(this);
        }
        db = dbHelper.getWritableDatabase();
        // Filters by row id, e.g. extra_theme 5 gives "_id=5"; at most one row is expected, and
        // only the first is read.
        String where = "_id=" + extra_theme;
        Cursor cursor = db.query("THEMES", null, where, null, null, null, null);
        // moveToFirst is false when no row matches, and then the header keeps whatever text it
        // already had.
        if (cursor.moveToFirst()) {
            TV_theme.setText(cursor.getString(cursor.getColumnIndex("theme")));
        }
        cursor.close();

        where = "_id=" + extra_subject;
        cursor = db.query("SUBJECTS", null, where, null, null, null, null);
        if (cursor.moveToFirst()) {
            TV_subject.setText(cursor.getString(cursor.getColumnIndex("subject")));
        }
        cursor.close();

        where = "theme_id=" + extra_theme;
        // This cursor is not closed here: the adapter takes it over and closes it at the next
        // changeCursor.
        cursor = db.query("QUESTIONS", null, where, null, null, null, sortOrder);
        adapter.changeCursor(cursor);

        // The subtitle is the resource text with the row count appended, e.g. the prefix followed
        // by "7" when the theme has seven questions.
        getSupportActionBar().setSubtitle(getString(R.string.activity_questions_actionBar_subtitle) +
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
        getMenuInflater().inflate(R.menu.menu_activity_questions, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // The sort item opens the sort dialog; every other item, including the up arrow enabled in
        // onCreate, goes to the superclass.
        switch (item.getItemId()) {
            case R.id.menu_activity_questions_sort_order:
                changeSortOrderDialog().show();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Callbacks for the selection action mode; they read the checked ids straight from
     * LV_questions, not from the position passed in.
     */
    AbsListView.MultiChoiceModeListener listener = new AbsListView.MultiChoiceModeListener() {
        @Override
        public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {
            // Counts all checked ids after each change, so with three rows checked the title is
            // the selection text, a space and "3".
            int SELECTION = LV_questions.getCheckedItemIds().length;
            actionMode.setTitle(getString(R.string.action_mode_title_selection) + " " + Integer.toString(SELECTION));
        }

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            actionMode.getMenuInflater().inflate(R.menu.menu_action_mode_questions, menu);
            CAB = actionMode;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // False tells the framework the menu inflated in onCreateActionMode was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.menu_action_mode_questions_edit:
                    // Edit needs exactly one checked row; with two or more a snackbar is shown and
                    // the action mode stays open.
                    if (LV_questions.getCheckedItemCount() == 1) {
                        Intent intent = new Intent(getApplicationContext(), NewTextActivity.class);
                        // action code for editing a question
                        intent.putExtra(NewTextActivity.ACTION, NewTextActivity.EDIT_QUESTION);
                        // The only checked id is the question's row id, which NewTextActivity
                        // receives to edit.
                        intent.putExtra("EXTRA_QUESTION", LV_questions.getCheckedItemIds()[0]);
                        startActivity(intent);
                    }

                    else {
                        Snackbar.make(findViewById(R.id.activity_questions_CoordinatorLayout),
                                R.string.snackbar_more_than_one_items_selected, Snackbar.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.menu_action_mode_questions_move:
                    movingDialog(LV_questions.getCheckedItemIds()).show();
                    break;
                case R.id.menu_action_mode_questions_delete:
                    deletingDialog(LV_questions.getCheckedItemIds()).show();
                    break;
            }

            // Every branch returns false; the mode is ended after OK in the move and delete
            // dialogs, or by onResume once the edit screen returns.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
        }
    };

    /**
     * Builds a dialog with the current order preselected; OK stores the chosen order and reloads
     * through onResume, while Cancel, back or a tap outside leave sortOrder as it was.
     */
    private Dialog changeSortOrderDialog() {
        final Dialog dialog = new Dialog(this, R.style.dialog);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_sort_order);

        Button B_cancel = (Button) dialog.findViewById(R.id.dialog_sort_order_button_cancel);
        Button B_ok = (Button) dialog.findViewById(R.id.dialog_sort_order_button_ok);
        final RadioButton RB_alphabet = (RadioButton) dialog.findViewById(R.id.dialog_sort_order_RadioButton_alphabet);
        final RadioButton RB_id = (RadioButton) dialog.findViewById(R.id.dialog_sort_order_RadioButton_id);

        // Any value other than ORDER_ID is shown as alphabetical, since only two orders exist.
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
                        // If neither radio button is checked, sortOrder keeps its old value, but
                        // the list is still reloaded.
                        if (RB_alphabet.isChecked()) {
                            sortOrder = ORDER_ALPHABET;
                        }
                        else if (RB_id.isChecked()) {
                            sortOrder = ORDER_ID;
                        }

                        dialog.cancel();
                        // onResume is called directly to requery with the new order; it also ends
                        // any open action mode.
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
     * Confirmation dialog for deleting the given question ids, which were captured when the delete
     * item was tapped, so later checks in the list do not change them.
     */
    private Dialog deletingDialog(final long ids[]) {
        final Dialog dialog = new Dialog(this, R.style.dialog);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_deleting);

        Button B_cancel = (Button) dialog.findViewById(R.id.dialog_deleting_button_cancel);
        Button B_ok = (Button) dialog.findViewById(R.id.dialog_deleting_button_ok);
        TextView TV_message = (TextView) dialog.findViewById(R.id.dialog_deleting_TextView_message);
        TextView TV_title = (TextView) dialog.findViewById(R.id.dialog_deleting_TextView_title);

        TV_message.setText(getString(R.string.dialog_deleting_TextView_message_questions));
        TV_title.setText(getString(R.string.dialog_deleting_TextView_title_questions));

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.dialog_deleting_button_cancel:
                        dialog.cancel();
                        break;
                    case R.id.dialog_deleting_button_ok:
                        // Deletes through the same db that onResume opened, then ends the action
                        // mode and closes the dialog before reloading, so the requeried list has
                        // no checked rows.
                        Helper.deleteQuestions(ids, db);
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

    /**
     * Dialog for moving the given questions to another theme: the subject spinner lists every
     * subject, and each subject chosen refills the theme spinner with that subject's themes. The
     * OK button moves the questions to the chosen theme, ends the action mode and reloads.
     */
    private Dialog movingDialog(final long QUESTIONS_IDS[]) {
        final Dialog dialog = new Dialog(this, R.style.dialog);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_moving_questions);

        Button B_cancel = (Button) dialog.findViewById(R.id.dialog_moving_questions_button_cancel);
        Button B_ok = (Button) dialog.findViewById(R.id.dialog_moving_questions_button_ok);
        TextView TV_message = (TextView) dialog.findViewById(R.id.dialog_moving_questions_TextView_message);
        TextView TV_title = (TextView) dialog.findViewById(R.id.dialog_moving_questions_TextView_title);
        final Spinner S_subjects = (Spinner) dialog.findViewById(R.id.dialog_moving_questions_Spinner_subjects);
        final Spinner S_themes = (Spinner) dialog.findViewById(R.id.dialog_moving_questions_Spinner_themes);

        TV_message.setText(getString(R.string.dialog_moving_TextView_message_questions));
        TV_title.setText(getString(R.string.dialog_moving_TextView_title_questions));

        // Every subject, in no stated order; this cursor stays open until the dialog is dismissed.
        final Cursor subjects = db.query("SUBJECTS", null, null, null, null, null, null);
        SpinnerSubjectsCursorAdapter subjects_adapter =
                new SpinnerSubjectsCursorAdapter(getApplicationContext(), subjects, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        S_subjects.setAdapter(subjects_adapter);

        // Right after setAdapter the spinner holds its first subject when there is one, so the
        // first theme list is for that subject; with no subjects the id is INVALID_ROW_ID (-1),
        // giving "subject_id=-1".
        String where = "subject_id=" + S_subjects.getSelectedItemId();
        final Cursor themes = db.query("THEMES", null, where, null, null, null, null);
        SpinnerThemesCursorAdapter themes_adapter =
                new SpinnerThemesCursorAdapter(getApplicationContext(), themes, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        S_themes.setAdapter(themes_adapter);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.dialog_moving_questions_button_cancel:
                        dialog.cancel();
                        break;
                    case R.id.dialog_moving_questions_button_ok:
                        // getSelectedItemId gives the _id of the chosen THEMES row; an empty theme
                        // spinner gives an invalid id, and then nothing is moved.
                        if (S_themes.getSelectedItemId() != AdapterView.INVALID_ROW_ID) {
                            Helper.moveQuestions(QUESTIONS_IDS, S_themes.getSelectedItemId(), db);
                        }
                        // OK always ends the mode and reloads, even when no theme was chosen and
                        // nothing moved.
                        CAB.finish();
                        dialog.cancel();
                        onResume();
                        break;
                }
            }
        };

        // Both buttons cancel the dialog, as back and a tap outside do; each way closes the
        // subjects cursor and the themes cursor that the spinner shows last.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                subjects.close();
                ((SpinnerThemesCursorAdapter) S_themes.getAdapter()).getCursor().close();
            }
        });

        AdapterView.OnItemSelectedListener spinner_listener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The id is the _id of the chosen SUBJECTS row, e.g. 3 gives "subject_id=3".
                String where = "subject_id=" + id;
                Cursor themes = db.query("THEMES", null, where, null, null, null, null);
                SpinnerThemesCursorAdapter themes_adapter = new SpinnerThemesCursorAdapter(getApplicationContext(), themes, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
                // The themes cursor that the spinner showed until now is closed as it is replaced.
                ((SpinnerThemesCursorAdapter) S_themes.getAdapter()).getCursor().close();
                S_themes.setAdapter(themes_adapter);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        };

        S_subjects.setOnItemSelectedListener(spinner_listener);

        B_cancel.setOnClickListener(listener);
        B_ok.setOnClickListener(listener);

        return dialog;
    }
}
