/*
 * Presents one text field for creating or editing a row in the SUBJECTS, THEMES, QUESTIONS or
 * ANSWERS table, with the mode chosen by the integer ACTION extra. onCreate reads the mode and
 * opens a writable database through DBHelper. It then sets the action bar title and, in the four
 * edit modes, prefills the field from the row whose _id comes from the matching EXTRA_ extra. The
 * floating button's listener rejects empty text; otherwise it inserts a row linked to its parent
 * id, or updates the existing row, then closes the database and finishes. onPause closes the
 * shared db field and onResume reopens it, so db is open whenever the button can be pressed.
 */
package ru.miterix.quickanswers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import ru.miterix.quickanswers.database.DBHelper;

public class NewTextActivity extends AppCompatActivity {

    /**
     * Mode codes carried in the ACTION extra: 1 to 4 insert a new row and 5 to 8 update one, each
     * group pairing with subject, theme, question and answer in that order.
     */
    public final static int NEW_SUBJECT = 1;
    public final static int NEW_THEME = 2;
    public final static int NEW_QUESTION = 3;
    public final static int NEW_ANSWER = 4;
    public final static int EDIT_SUBJECT = 5;
    public final static int EDIT_THEME = 6;
    public final static int EDIT_QUESTION = 7;
    public final static int EDIT_ANSWER = 8;

    /**
     * Intent extra key under which callers pass one of the mode codes above.
     */
    public final static String ACTION = "ACTION";

    DBHelper dbHelper;
    SQLiteDatabase db;
    EditText ET_text;
    /**
     * Holds the mode read in onCreate; the switches below read the intent again rather than this
     * field.
     */
    private int MODE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_text);

        // A missing extra yields 0, which matches no case. The title then stays at its default,
        // and a click with text closes the database and finishes without writing anything.
        MODE = getIntent().getIntExtra(ACTION,0);

        dbHelper = new DBHelper(this);
        db = dbHelper.getWritableDatabase();

        // ActionBar
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // FloatingActionButton (FAB)
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.activity_new_text_fab);
        fab.setOnClickListener(onClickListener);

        ET_text = (EditText) findViewById(R.id.activity_new_text_EditText);

        // New modes differ only in the title. Each edit mode also prefills the field from the row
        // whose _id is the matching extra, using id 0 when that extra is absent.
        switch (getIntent().getIntExtra(ACTION,0)) {
            case NEW_SUBJECT:
                getSupportActionBar().setTitle(getString(R.string.activity_new_text_actionBar_title_new_subject));
                break;
            case NEW_THEME:
                getSupportActionBar().setTitle(getString(R.string.activity_new_text_actionBar_title_new_theme));
                break;
            case NEW_QUESTION:
                getSupportActionBar().setTitle(getString(R.string.activity_new_text_actionBar_title_new_question));
                break;
            case NEW_ANSWER:
                getSupportActionBar().setTitle(getString(R.string.activity_new_text_actionBar_title_new_answer));
                break;
            case EDIT_SUBJECT:{
                getSupportActionBar().setTitle(getString(R.string.activity_new_text_actionBar_title_edit_subject));
                // The selection is built by appending the long id, so id 12 gives _id=12; no
                // selection arguments are passed.
                String where="_id="+getIntent().getLongExtra("EXTRA_SUBJECT", 0);
                Cursor cursor = db.query("SUBJECTS",null,where,null,null,null,null);
                // moveToFirst is false when no row matches, which leaves the field blank; only the
                // first matching row is read.
                if (cursor.moveToFirst()){
                    ET_text.setText(cursor.getString(cursor.getColumnIndex("subject")));
                }
                cursor.close();
                break;
            }
            case EDIT_THEME:{
                getSupportActionBar().setTitle(getString(R.string.activity_new_text_actionBar_title_edit_theme));
                String where="_id="+getIntent().getLongExtra("EXTRA_THEME", 0);
                Cursor cursor = db.query("THEMES",null,where,null,null,null,null);
                if (cursor.moveToFirst()){
                    ET_text.setText(cursor.getString(cursor.getColumnIndex("theme")));
                }
                cursor.close();
                break;
            }
            case EDIT_QUESTION:{
                getSupportActionBar().setTitle(getString(R.string.activity_new_text_actionBar_title_edit_question));
                String where="_id="+getIntent().getLongExtra("EXTRA_QUESTION", 0);
                Cursor cursor = db.query("QUESTIONS",null,where,null,null,null,null);
                if (cursor.moveToFirst()){
                    ET_text.setText(cursor.getString(cursor.getColumnIndex("question")));
                }
                cursor.close();
                break;
            }
            case EDIT_ANSWER:{
                getSupportActionBar().setTitle(getString(R.string.activity_new_text_actionBar_title_edit_answer));
                String where="_id="+getIntent().getLongExtra("EXTRA_ANSWER", 0);
                Cursor cursor = db.query("ANSWERS",null,where,null,null,null,null);
                if (cursor.moveToFirst()){
                    ET_text.setText(cursor.getString(cursor.getColumnIndex("answer")));
                }
                cursor.close();
                break;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closing here means a click only works after onResume has reopened db, which the activity
        // lifecycle guarantees before the screen is interactive again.
        db.close();
        dbHelper.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reopens what onPause closed; the first resume keeps the database that onCreate opened.
        if (!db.isOpen()){
            dbHelper = new DBHelper(this);
            db = dbHelper.getWritableDatabase();
        }
    }

    /**
     * Empty text shows a short snackbar and keeps the screen open. Any other text is written as
     * exactly one row for the current mode, and then the activity closes.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (ET_text.getText().length()==0)Snackbar.make(findViewById(R.id.activity_new_text_CoordinatorLayout), R.string.activity_new_text_snackbar_noTextToAdd, Snackbar.LENGTH_SHORT).show();else{
                ContentValues cv = new ContentValues();
                // New rows carry the id of the level above, taken from its extra: a subject for a
                // theme, a theme for a question, a question for an answer. A subject has no
                // parent, and a missing parent id is stored as 0.
                switch (getIntent().getIntExtra(ACTION,0)) {
                    case NEW_SUBJECT:
                        cv.put("subject", ET_text.getText().toString());
                        db.insert("SUBJECTS", null, cv);
                        break;
                    case NEW_THEME:
                        cv.put("theme", ET_text.getText().toString());
                        cv.put("subject_id",
                                getIntent().getLongExtra("EXTRA_SUBJECT", 0));
                        db.insert("THEMES", null, cv);
                        break;
                    case NEW_QUESTION:
                        cv.put("question", ET_text.getText().toString());
                        cv.put("theme_id",
                                getIntent().getLongExtra("EXTRA_THEME", 0));
                        db.insert("QUESTIONS", null, cv);
                        break;
                    case NEW_ANSWER:
                        cv.put("answer", ET_text.getText().toString());
                        cv.put("question_id",
                                getIntent().getLongExtra("EXTRA_QUESTION", 0));
                        db.insert("ANSWERS", null, cv);
                        break;
                    case EDIT_SUBJECT:
                        cv.put("subject", ET_text.getText().toString());
                        // Updates change only the text column and leave the stored parent link
                        // untouched.
                        db.update("SUBJECTS",cv,"_id="+
                                getIntent().getLongExtra("EXTRA_SUBJECT", 0),null);
                        break;
                    case EDIT_THEME:
                        cv.put("theme", ET_text.getText().toString());
                        db.update("THEMES",cv,"_id="+
                                getIntent().getLongExtra("EXTRA_THEME", 0),null);
                        break;
                    case EDIT_QUESTION:
                        cv.put("question", ET_text.getText().toString());
                        db.update("QUESTIONS",cv,"_id="+
                                getIntent().getLongExtra("EXTRA_QUESTION", 0),null);
                        break;
                    case EDIT_ANSWER:
                        cv.put("answer", ET_text.getText().toString());
                        db.update("ANSWERS",cv,"_id="+
                                getIntent().getLongExtra("EXTRA_ANSWER", 0),null);
                        break;
                }
                // Closing and finishing returns to the launching screen. For the answers list,
                // that screen's onResume requery then shows the change.
                db.close();
                dbHelper.close();
                finish();
            }
        }
    };
}
