/*
 * Lists the answers of one question, headed by the names of its subject, theme and question, whose
 * ids arrive as EXTRA_SUBJECT, EXTRA_THEME and EXTRA_QUESTION extras. onResume does the data work.
 * It ends any open selection mode, opens the database and looks up the three header names. It then
 * queries ANSWERS for the question in the current sort order, gives the cursor to the adapter and
 * shows the count in the subtitle. Tapping a row, the floating button and the selection-mode edit
 * action all start NewTextActivity, so coming back re-runs onResume and refreshes the list. The
 * sort and delete dialogs call onResume directly to reload.
 */
package ru.miterix.quickanswers;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.BaseColumns;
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

import ru.miterix.quickanswers.adapters.ListViewAnswersCursorAdapter;
import ru.miterix.quickanswers.database.DBHelper;
import ru.miterix.quickanswers.utility.Helper;

public class OLD_AnswersActivity extends AppCompatActivity {

    /**
     * Column names used as the ORDER BY clause: ORDER_ID sorts by ascending _id, and
     * ORDER_ALPHABET sorts by the answer text.
     */
    private final String ORDER_ALPHABET = "answer";
    private final String ORDER_ID = BaseColumns._ID;
    /**
     * Parent ids from the launching intent, 0 when absent. They select the header rows and the
     * answers shown.
     */
    private long extra_theme;
    private long extra_subject;
    private long extra_question;
    /**
     * Current ORDER BY column. It is reset to ORDER_ID whenever onCreate runs and is changed only
     * by the sort dialog's OK button.
     */
    String sortOrder;

    DBHelper dbHelper;
    SQLiteDatabase db;
    ListView LV_answers;
    ListViewAnswersCursorAdapter adapter;

    /**
     * The selection action mode, stored when it is created so that onResume and the delete dialog
     * can end it. onDestroyActionMode does not clear it, so it stays non-null after the mode ends.
     */
    ActionMode CAB;

    TextView TV_theme,TV_subject,TV_question;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.old_activity_answers);

        sortOrder = ORDER_ID;

        extra_subject = getIntent().getLongExtra("EXTRA_SUBJECT", 0);
        extra_theme = getIntent().getLongExtra("EXTRA_THEME", 0);
        extra_question = getIntent().getLongExtra("EXTRA_QUESTION", 0);

        // ActionBar
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TV_theme = (TextView) findViewById(R.id.activity_answers_TextView_theme);
        TV_subject = (TextView) findViewById(R.id.activity_answers_TextView_subject);
        TV_question = (TextView) findViewById(R.id.activity_answers_TextView_question);
        LV_answers = (ListView) findViewById(R.id.activity_answers_ListView);
        LV_answers.setEmptyView(findViewById(R.id.activity_answers_TextView_emptyView));

        // The adapter starts without a cursor; onResume supplies one through changeCursor.
        adapter = new ListViewAnswersCursorAdapter(this, R.layout.list_view_item_answer, null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER ,db);
        LV_answers.setAdapter(adapter);

        // In multiple modal choice mode, a long press starts the action mode handled by listener,
        // while a plain tap goes to the item click listener below.
        LV_answers.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        LV_answers.setMultiChoiceModeListener(listener);

        // OnItemClickListener
        LV_answers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // id is the row's _id from the adapter's cursor over ANSWERS, passed on as the
                // answer to edit.
                Intent intent = new Intent(getApplicationContext(), NewTextActivity.class);
                intent.putExtra(NewTextActivity.ACTION, NewTextActivity.EDIT_ANSWER);
                intent.putExtra("EXTRA_ANSWER", id);
                startActivity(intent);
            }
        });

        // FloatingActionButton (FAB)
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.activity_answers_fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(),NewTextActivity.class);
                intent.putExtra(NewTextActivity.ACTION,NewTextActivity.NEW_ANSWER);
                // Only the question id is passed, because NewTextActivity stores it as the new
                // answer's question_id.
                intent.putExtra("EXTRA_QUESTION",extra_question);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Ends any selection left over, so checked rows do not persist across a reload.
        if(CAB!=null)CAB.finish();
        // DBHelper
        if(dbHelper==null)dbHelper = new DBHelper(this);
        db = dbHelper.getWritableDatabase();

        // Each header lookup shows the first matching row's name and leaves its text view
        // unchanged when no row matches.
        String where="_id="+extra_theme;
        Cursor cursor = db.query("THEMES",null,where,null,null,null,null);
        if (cursor.moveToFirst()){
            TV_theme.setText(cursor.getString(cursor.getColumnIndex("theme")));
        }
        cursor.close();

        where="_id="+extra_subject;
        cursor = db.query("SUBJECTS",null,where,null,null,null,null);
        if (cursor.moveToFirst()){
            TV_subject.setText(cursor.getString(cursor.getColumnIndex("subject")));
        }
        cursor.close();

        where="_id="+extra_question;
        cursor = db.query("QUESTIONS",null,where,null,null,null,null);
        if (cursor.moveToFirst()){
            TV_question.setText(cursor.getString(cursor.getColumnIndex("question")));
        }
        cursor.close();


        where="question_id="+extra_question;
        // changeCursor closes the previous cursor, so the adapter owns this one and it is not
        // closed here. Its count, for example 3, is appended to the subtitle prefix.
        cursor = db.query("ANSWERS",null,where,null,null,null,sortOrder);
        adapter.changeCursor(cursor);
        getSupportActionBar().setSubtitle(getString(R.string.activity_answers_actionBar_subtitle)+
                Integer.toString(cursor.getCount()));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the helper when the activity is destroyed.
        dbHelper.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_answers,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the sort item is handled here; every other item goes to the superclass.
        boolean done;
        switch (item.getItemId()){
            case R.id.menu_activity_answers_sort_order:
                changeSortOrderDialog().show();
                done = true;
                break;
            default:
                done = super.onOptionsItemSelected(item);
                break;
        }
        return done;
    }

    /**
     * Builds the sort dialog without showing it, preselecting the radio button that matches
     * sortOrder. Cancel discards the choice, while OK stores it and reloads the list.
     */
    private Dialog changeSortOrderDialog(){
        final Dialog dialog = new Dialog(OLD_AnswersActivity.this, R.style.dialog);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_sort_order);
        Button B_cancel = (Button) dialog.findViewById(R.id.dialog_sort_order_button_cancel);
        Button B_ok = (Button) dialog.findViewById(R.id.dialog_sort_order_button_ok);
        final RadioButton RB_alphabet = (RadioButton)dialog.findViewById(R.id.dialog_sort_order_RadioButton_alphabet);
        final RadioButton RB_id = (RadioButton)dialog.findViewById(R.id.dialog_sort_order_RadioButton_id);
        // setChecked current value
        if (sortOrder.equals(ORDER_ID)) RB_id.setChecked(true);else RB_alphabet.setChecked(true);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId())
                {
                    case R.id.dialog_sort_order_button_cancel:
                        dialog.cancel();
                        break;
                    case R.id.dialog_sort_order_button_ok:
                        // If neither radio button is checked, the previous order is kept.
                        if (RB_alphabet.isChecked()) sortOrder = ORDER_ALPHABET; else
                            if (RB_id.isChecked()) sortOrder = ORDER_ID;
                        dialog.cancel();
                        // Change sorting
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
     * Confirms deletion of the checked answer ids captured when the dialog is built. OK deletes
     * them through Helper.deleteAnswers on the current db, ends the selection mode and reloads the
     * list.
     */
    private Dialog deletingDialog(final long[] ids){
        final Dialog dialog = new Dialog(OLD_AnswersActivity.this, R.style.dialog);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_deleting);
        Button B_cancel = (Button) dialog.findViewById(R.id.dialog_deleting_button_cancel);
        Button B_ok = (Button) dialog.findViewById(R.id.dialog_deleting_button_ok);
        TextView TV_message = (TextView)dialog.findViewById(R.id.dialog_deleting_TextView_message);
        TextView TV_title = (TextView) dialog.findViewById(R.id.dialog_deleting_TextView_title);
        TV_message.setText(getString(R.string.dialog_deleting_TextView_message_answers));
        TV_title.setText(getString(R.string.dialog_deleting_TextView_title_answers));

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId())
                {
                    case R.id.dialog_deleting_button_cancel:
                        dialog.cancel();
                        break;
                    case R.id.dialog_deleting_button_ok:
                        Helper.deleteAnswers(ids,db);
                        // CAB is set here because this dialog is opened only from the action
                        // mode's delete item.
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

    AbsListView.MultiChoiceModeListener listener = new AbsListView.MultiChoiceModeListener() {
        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // Counts all checked ids rather than using the changed position, so the title shows
            // the total, for example prefix, a space and 2.
            int SELECTION = LV_answers.getCheckedItemIds().length;
            mode.setTitle(getString(R.string.action_mode_title_selection)+" "+Integer.toString(SELECTION));
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_action_mode_answers,menu);
            CAB = mode;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()){
                case R.id.menu_action_mode_answers_edit:
                    // Editing needs exactly one checked row; any other count shows a snackbar and
                    // leaves the mode open.
                    if (LV_answers.getCheckedItemCount()!=1)
                    Snackbar.make(findViewById(R.id.activity_answers_CoordinatorLayout), R.string.snackbar_more_than_one_items_selected, Snackbar.LENGTH_SHORT).show();else
                    {
                        Intent intent = new Intent(getApplicationContext(),NewTextActivity.class);
                        intent.putExtra(NewTextActivity.ACTION,NewTextActivity.EDIT_ANSWER);
                        intent.putExtra("EXTRA_ANSWER",LV_answers.getCheckedItemIds()[0]);
                        startActivity(intent);
                    }
                    break;

                case R.id.menu_action_mode_answers_delete:
                    deletingDialog(LV_answers.getCheckedItemIds()).show();
                    break;
            }
            // Both actions have already run before false is returned. The mode is ended later, by
            // onResume after returning from the editor or by the delete dialog's OK.
            return false;
        }

        // Nothing is cleaned up here; CAB still refers to the ended mode.
        @Override
        public void onDestroyActionMode(ActionMode mode) {

        }
    };
}
