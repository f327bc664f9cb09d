/*
 * Lists one subject's themes from the THEMES table, filtered by subject_id and ordered by
 * sortOrder, through a cursor adapter whose cursor is replaced on every onResume. The helper and
 * database are created on the first resume and closed in onDestroy. The dialogs share db and CAB
 * with the activity and call onResume themselves to refresh after they change data. New and edited
 * themes go through NewTextActivity, while moves and deletes go through Helper on the same open
 * database.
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

import ru.miterix.quickanswers.adapters.ListViewThemesCursorAdapter;
import ru.miterix.quickanswers.adapters.SpinnerSubjectsCursorAdapter;
import ru.miterix.quickanswers.database.DBHelper;
import ru.miterix.quickanswers.utility.Helper;

/**
 * Lists the themes of one subject, opened with the EXTRA_SUBJECT id; a tap opens the theme's
 * questions, and a long-press starts a contextual action bar for editing, moving or deleting.
 */
public class ThemesActivity extends AppCompatActivity {
    /**
     * Both ORDER_ constants go straight into the ORDER BY clause and must be columns of THEMES.
     */
    private final String ORDER_ALPHABET = "theme";
    /**
     * This is the starting order, by row id; the tests rely on a theme that was just added being
     * listed last in it.
     */
    private final String ORDER_ID = "_id";
    /**
     * Read once in onCreate. It filters the themes, names the header, and is handed to the
     * questions screen and to the new-theme editor.
     */
    private long extra_subject;
    /**
     * Set in onCreateActionMode and never reset, because onDestroyActionMode is empty. After the
     * first mode it is non-null even when no mode is open.
     */
    ActionMode CAB;
    TextView TV_subject;
    /**
     * Starts with no cursor. onResume gives it one on each resume, and the adapter closes the one
     * it replaces.
     */
    ListViewThemesCursorAdapter adapter;
    ListView LV_themes;
    DBHelper dbHelper;
    SQLiteDatabase db;
    /**
     * Set only in onCreate and in the sort dialog, so a recreated activity starts again in id
     * order.
     */
    String sortOrder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_themes);

        sortOrder = ORDER_ID;
        extra_subject = getIntent().getLongExtra("EXTRA_SUBJECT", 0);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TV_subject = (TextView) findViewById(R.id.activity_themes_TextView_subject);
        LV_themes = (ListView) findViewById(R.id.activity_themes_ListView);
        // The empty view shows whenever the adapter has no rows, including before the first cursor
        // arrives.
        LV_themes.setEmptyView(findViewById(R.id.activity_themes_TextView_emptyView));
        adapter = new ListViewThemesCursorAdapter(this, R.layout.list_view_item_theme, null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        LV_themes.setAdapter(adapter);

        // listener is a field initializer, so it is already built here even though it is declared
        // further down. A long-press then starts its action mode.
        LV_themes.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        LV_themes.setMultiChoiceModeListener(listener);

        LV_themes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent(getApplicationContext(), QuestionsActivity.class);
                intent.putExtra("EXTRA_THEME", id);
                intent.putExtra("EXTRA_SUBJECT", extra_subject);
                startActivity(intent);
            }
        });

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.activity_themes_fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), NewTextActivity.class);
                intent.putExtra(NewTextActivity.ACTION, NewTextActivity.NEW_THEME);
                // The editor attaches the new theme to this subject.
                intent.putExtra("EXTRA_SUBJECT", extra_subject);
                startActivity(intent);
            }
        });
    }

    /**
     * Reloads the header and the list on every resume; the dialogs call it directly too.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Ends any open mode so that no old selection stays over the reloaded cursor; the dialogs'
        // direct calls also pass through here.
        if (CAB != null) {
            CAB.finish();
        }

        // One helper for the screen's life; getWritableDatabase gives back its open database.
        if (dbHelper == null) {
            dbHelper = new DBHelper(this);
        }
        db = dbHelper.getWritableDatabase();
        // The one argument serves both queries: it is the subject's own _id and its themes'
        // subject_id.
        String[] subject = {Long.toString(extra_subject)};
        Cursor cursor = db.query("SUBJECTS", null, "_id=?", subject, null, null, null);
        // If the subject row is missing, the header keeps its current text.
        if (cursor.moveToFirst()) {
            TV_subject.setText(cursor.getString(cursor.getColumnIndex("subject")));
        }
        cursor.close();

        // This cursor is not closed here: changeCursor hands it to the adapter and closes the
        // previous one.
        cursor = db.query("THEMES", null, "subject_id=?", subject, null, null, sortOrder);
        adapter.changeCursor(cursor);

        // The subtitle is the resource text followed by the row count; two themes give Themes: 2
        // in the tests.
        getSupportActionBar().setSubtitle(getString(R.string.activity_themes_actionBar_subtitle) +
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
        getMenuInflater().inflate(R.menu.menu_activity_themes, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.menu_activity_themes_sort_order:
                // A new dialog is built each time, so its radio buttons start from the current
                // sortOrder.
                changeSortOrderDialog().show();
                result = true;
                break;
            default:
                // Every other item, Up included, goes to AppCompatActivity.
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    AbsListView.MultiChoiceModeListener listener = new AbsListView.MultiChoiceModeListener() {
        @Override
        public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {
            // Counted from the checked ids after the change, so the title follows each check and
            // uncheck.
            int SELECTION = LV_themes.getCheckedItemIds().length;
            actionMode.setTitle(getString(R.string.action_mode_title_selection) + " " + Integer.toString(SELECTION));
        }

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            actionMode.getMenuInflater().inflate(R.menu.menu_action_mode_themes, menu);
            // Kept so that onResume and the move and delete dialogs can end the mode.
            CAB = actionMode;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returns false because the menu needs no update after it is inflated.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.menu_action_mode_themes_edit:
                    // Edit needs exactly one checked theme. Any other count shows a snackbar and
                    // leaves the mode open.
                    if (LV_themes.getCheckedItemCount() == 1) {
                        Intent intent = new Intent(getApplicationContext(), NewTextActivity.class);
                        intent.putExtra(NewTextActivity.ACTION, NewTextActivity.EDIT_THEME);
                        // With one row checked, index 0 is that row's _id, which the editor loads.
                        intent.putExtra("EXTRA_THEME", LV_themes.getCheckedItemIds()[0]);
                        startActivity(intent);
                    }

                    else {
                        Snackbar.make(findViewById(R.id.activity_themes_CoordinatorLayout),
                                R.string.snackbar_more_than_one_items_selected, Snackbar.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.menu_action_mode_themes_move:
                    // Move and delete act on every checked id at once.
                    movingDialog(LV_themes.getCheckedItemIds()).show();
                    break;
                case R.id.menu_action_mode_themes_delete:
                    deletingDialog(LV_themes.getCheckedItemIds()).show();
                    break;
            }

            // The mode is not ended here: OK in either dialog ends it, and for edit the onResume
            // on return does.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
        }
    };

    /**
     * Starts on the current order; OK stores the choice and reloads the list.
     */
    private Dialog changeSortOrderDialog() {
        final Dialog dialog = new Dialog(this, R.style.dialog);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_sort_order);

        Button B_cancel = (Button) dialog.findViewById(R.id.dialog_sort_order_button_cancel);
        Button B_ok = (Button) dialog.findViewById(R.id.dialog_sort_order_button_ok);
        final RadioButton RB_alphabet = (RadioButton) dialog.findViewById(R.id.dialog_sort_order_RadioButton_alphabet);
        final RadioButton RB_id = (RadioButton) dialog.findViewById(R.id.dialog_sort_order_RadioButton_id);

        // Any order other than ORDER_ID checks the alphabet button.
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
                        // With neither button checked, sortOrder stays as it was.
                        if (RB_alphabet.isChecked()) {
                            sortOrder = ORDER_ALPHABET;
                        }
                        else if (RB_id.isChecked()) {
                            sortOrder = ORDER_ID;
                        }

                        dialog.cancel();
                        // Called directly to requery with the new order; it also ends any action
                        // mode.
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
     * Asks for confirmation, then deletes the given themes with their questions and answers.
     */
    private Dialog deletingDialog(final long ids[]) {
        final Dialog dialog = new Dialog(this, R.style.dialog);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_deleting);

        Button B_cancel = (Button) dialog.findViewById(R.id.dialog_deleting_button_cancel);
        Button B_ok = (Button) dialog.findViewById(R.id.dialog_deleting_button_ok);
        TextView TV_message = (TextView) dialog.findViewById(R.id.dialog_deleting_TextView_message);
        TextView TV_title = (TextView) dialog.findViewById(R.id.dialog_deleting_TextView_title);

        TV_message.setText(getString(R.string.dialog_deleting_TextView_message_themes));
        TV_title.setText(getString(R.string.dialog_deleting_TextView_title_themes));

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.dialog_deleting_button_cancel:
                        dialog.cancel();
                        break;
                    case R.id.dialog_deleting_button_ok:
                        // ids are the checked row ids captured when the dialog was built, so
                        // changes to the checks after that do not alter them.
                        Helper.deleteThemes(ids, db);
                        // CAB is set at this point because this dialog opens only from the action
                        // mode.
                        CAB.finish();
                        dialog.cancel();
                        // The requery takes the deleted rows out of the list and out of the
                        // subtitle count.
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
     * Lets the user pick a subject and moves the given themes to it.
     */
    private Dialog movingDialog(final long THEMES_IDS[]) {
        final Dialog dialog = new Dialog(this, R.style.dialog);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_moving_themes);

        Button B_cancel = (Button) dialog.findViewById(R.id.dialog_moving_themes_button_cancel);
        Button B_ok = (Button) dialog.findViewById(R.id.dialog_moving_themes_button_ok);
        TextView TV_message = (TextView) dialog.findViewById(R.id.dialog_moving_themes_TextView_message);
        TextView TV_title = (TextView) dialog.findViewById(R.id.dialog_moving_themes_TextView_title);
        final Spinner S_subjects = (Spinner) dialog.findViewById(R.id.dialog_moving_themes_Spinner_subjects);

        TV_message.setText(getString(R.string.dialog_moving_TextView_message_themes));
        TV_title.setText(getString(R.string.dialog_moving_TextView_title_themes));

        // All subjects, this one included, in table order; the spinner's item ids are subject _id
        // values.
        final Cursor subjects = db.query("SUBJECTS", null, null, null, null, null, null);
        S_subjects.setAdapter(new SpinnerSubjectsCursorAdapter(getApplicationContext(), subjects, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER));

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.dialog_moving_themes_button_cancel:
                        dialog.cancel();
                        break;
                    case R.id.dialog_moving_themes_button_ok:
                        // getSelectedItemId gives the chosen subject's _id, which is passed with
                        // the captured theme ids.
                        Helper.moveThemes(THEMES_IDS, S_subjects.getSelectedItemId(), db);
                        CAB.finish();
                        dialog.cancel();
                        // The moved themes drop out of this subject's list on the requery.
                        onResume();
                        break;
                }
            }
        };

        // Both buttons cancel the dialog, as back and a tap outside do; each way closes the cursor.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                subjects.close();
            }
        });

        B_cancel.setOnClickListener(listener);
        B_ok.setOnClickListener(listener);

        return dialog;
    }
}
