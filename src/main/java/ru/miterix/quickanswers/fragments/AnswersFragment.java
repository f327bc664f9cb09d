/*
 * Lists the answers to one question and lets the user sort, delete or edit them. The database and
 * question id come from the hosting AnswersActivity; onResume queries ANSWERS for that id in the
 * current sort order, hands the cursor to the adapter and shows the count in the action bar
 * subtitle. A long press starts a multi-select action mode whose delete goes through a confirming
 * dialog and Helper, while edit opens NewTextActivity for a single answer. The delete and sort
 * dialogs both call onResume afterward, so it is the one place the list is refreshed.
 */
package ru.miterix.quickanswers.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import ru.miterix.quickanswers.AnswersActivity;
import ru.miterix.quickanswers.NewTextActivity;
import ru.miterix.quickanswers.R;
import ru.miterix.quickanswers.adapters.ListViewAnswersCursorAdapter;
import ru.miterix.quickanswers.database.DBContract;
import ru.miterix.quickanswers.utility.Helper;

public class AnswersFragment extends Fragment {
    /**
     * Borrowed from the activity; this fragment never opens or closes it.
     */
    SQLiteDatabase db;
    /**
     * Kept from onCreateActionMode so the delete dialog can end the action mode after deleting.
     */
    ActionMode CAB;
    ListView LV_answers;
    private long QUESTION_ID;
    /**
     * Used as the ORDER BY clause; onCreateView resets it to _id each time the view is built, so a
     * chosen order does not outlive the view.
     */
    String sortOrder;
    /**
     * Must match DBContract.TAnswers.COLUMN_ANSWER, since it goes straight into ORDER BY.
     */
    private final String ORDER_ALPHABET = "answer";
    private final String ORDER_ID = BaseColumns._ID;
    ListViewAnswersCursorAdapter adapter;

    public AnswersFragment() {
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        db = (((AnswersActivity) getActivity()).getDB());
        QUESTION_ID = ((AnswersActivity)getActivity()).getQUESTION_ID();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_answers, container, false);
        sortOrder = ORDER_ID;
        LV_answers = (ListView)view.findViewById(R.id.fragment_answers_ListView);
        LV_answers.setEmptyView(view.findViewById(R.id.fragment_answers_TextView_emptyView));

        // Starts with no cursor; rows arrive only when onResume swaps one in.
        adapter = new ListViewAnswersCursorAdapter(
                getActivity(),
                R.layout.list_view_item_answer,
                null,
                CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER,
                db);

        LV_answers.setAdapter(adapter);
        // In this mode a long press checks an item and starts the action mode handled by listener.
        LV_answers.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        LV_answers.setMultiChoiceModeListener(listener);
        // Without this the options menu callbacks below are never called.
        setHasOptionsMenu(true);
        return view;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Takes the database from the activity again if it is not yet set.
        if (db == null) {
            db = (((AnswersActivity) getActivity()).getDB());
        }
        // The id is joined into the selection text, e.g. QUESTION_ID 7 gives "question_id=7".
        String where = "question_id=" + QUESTION_ID;
        /*SQLiteDatabase.query(String table, String[] columns, String selection,
        String[] selectionArgs, String groupBy, String having, String orderBy)*/
        Cursor cursor = db.query(
                DBContract.TAnswers.TABLE_NAME,
                null,
                where,
                null,
                null,
                null,
                sortOrder);
        // changeCursor closes the previous cursor, so repeated refreshes do not leave cursors
        // open.
        adapter.changeCursor(cursor);
        (((AnswersActivity) getActivity()).getSupportActionBar()).setSubtitle(
                getString(R.string.activity_answers_actionBar_subtitle) +
                        Integer.toString(cursor.getCount()));
    }
    AbsListView.MultiChoiceModeListener listener = new AbsListView.MultiChoiceModeListener() {
        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
                                              boolean checked) {
            // Counts from the checked ids after the change, so with three rows checked the title
            // reads the selection label followed by 3.
            final int SELECTION = LV_answers.getCheckedItemIds().length;
            mode.setTitle(getString(R.string.action_mode_title_selection) + " " + Integer.toString(SELECTION));
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_action_mode_answers, menu);
            CAB = mode;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the system the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()){
                case R.id.menu_action_mode_answers_delete:
                    // The checked ids are taken now and handed to the dialog; deletion waits for
                    // its OK button.
                    deletingDialog(LV_answers.getCheckedItemIds()).show();
                    break;
                case R.id.menu_action_mode_answers_edit:
                    if(LV_answers.getCheckedItemCount() == 1){
                        Intent intent = new Intent(getActivity(), NewTextActivity.class);
                        // NewTextActivity reads ACTION and EXTRA_ANSWER; the extra sent is the
                        // answer's _id.
                        intent.putExtra(NewTextActivity.ACTION, NewTextActivity.EDIT_ANSWER);
                        //only one answer can be edited
                        intent.putExtra("EXTRA_ANSWER", LV_answers.getCheckedItemIds()[0]);
                        startActivity(intent);
                    }else{
                        Snackbar.make(LV_answers,
                                R.string.snackbar_more_than_one_items_selected,
                                Snackbar.LENGTH_SHORT).show();
                    }
                    break;
                default:
                        break;
            }
            // Returning false leaves the action mode open after edit; only a confirmed delete
            // finishes it.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

        }
    };

    /**
     * ids is final so the click listener can use it after this method returns.
     */
    private Dialog deletingDialog(final long [] ids){
        final Dialog dialog = new Dialog(getActivity(), R.style.dialog);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_deleting);
        Button B_cancel = (Button)dialog.findViewById(R.id.dialog_deleting_button_cancel);
        Button B_ok = (Button)dialog.findViewById(R.id.dialog_deleting_button_ok);
        TextView TV_message = (TextView)dialog.findViewById(R.id.dialog_deleting_TextView_message);
        TextView TV_title = (TextView)dialog.findViewById(R.id.dialog_deleting_TextView_title);
        TV_message.setText(getString(R.string.dialog_deleting_TextView_message_answers));
        TV_title.setText(getString(R.string.dialog_deleting_TextView_title_answers));

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.dialog_deleting_button_cancel:
                        dialog.cancel();
                        break;
                    case R.id.dialog_deleting_button_ok:
                        // Deletes first, then ends the action mode to clear the checks, closes the
                        // dialog, and requeries through onResume so the list and subtitle drop the
                        // removed rows. CAB is set here because this dialog opens only from the
                        // action mode.
                        Helper.deleteAnswers(ids, db);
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
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.menu_activity_answers_sort_order:
                changeSortOrderDialog().show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * The radio buttons start from the current order; a new order is taken only on OK, and cancel
     * leaves sortOrder as it was.
     */
    public Dialog changeSortOrderDialog(){
        final Dialog dialog = new Dialog(getActivity(), R.style.dialog);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_sort_order);
        Button B_cancel = (Button)dialog.findViewById(R.id.dialog_sort_order_button_cancel);
        Button B_ok = (Button)dialog.findViewById(R.id.dialog_sort_order_button_ok);
        final RadioButton RB_alphabet = (RadioButton)dialog.
                findViewById(R.id.dialog_sort_order_RadioButton_alphabet);
        final RadioButton RB_id = (RadioButton)dialog.
                findViewById(R.id.dialog_sort_order_RadioButton_id);
        if(sortOrder.equals(ORDER_ID)){
            RB_id.setChecked(true);
        }else {
            RB_alphabet.setChecked(true);
        }

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.dialog_sort_order_button_cancel:
                        dialog.cancel();
                        break;
                    case R.id.dialog_sort_order_button_ok:
                        // If neither button is checked, sortOrder keeps its value and onResume
                        // requeries in the old order.
                        if(RB_alphabet.isChecked()){
                            sortOrder = ORDER_ALPHABET;
                        }else if(RB_id.isChecked()){
                            sortOrder = ORDER_ID;
                        }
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
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the sort-order item that onOptionsItemSelected handles.
        inflater.inflate(R.menu.menu_activity_answers, menu);
    }
}
