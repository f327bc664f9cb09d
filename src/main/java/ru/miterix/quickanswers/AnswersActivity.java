/*
 * Takes the question id from the intent and opens a writable database before the layout is set, so
 * the fragment created there can borrow it through getDB. Each header is filled by one _id lookup,
 * and the FAB opens NewTextActivity in NEW_ANSWER mode for that question.
 */
package ru.miterix.quickanswers;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import ru.miterix.quickanswers.database.DBHelper;

/**
 * Shows the subject, theme and question of the EXTRA_ ids above AnswersFragment, which lists,
 * counts, sorts, edits and deletes the question's answers through getDB and getQUESTION_ID.
 */
public class AnswersActivity extends AppCompatActivity {
    private long extra_question;
    DBHelper dbHelper;
    /**
     * Opened before the layout creates the fragment and kept open for it.
     */
    SQLiteDatabase db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra reads as 0 and is still used for the header lookup and handed to the
        // FAB's editor.
        extra_question = getIntent().getLongExtra("EXTRA_QUESTION", 0);
        dbHelper = new DBHelper(this);
        db = dbHelper.getWritableDatabase();
        setContentView(R.layout.activity_answers);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setHeader(R.id.activity_answers_TextView_subject, "SUBJECTS", "subject",
                getIntent().getLongExtra("EXTRA_SUBJECT", 0));
        setHeader(R.id.activity_answers_TextView_theme, "THEMES", "theme",
                getIntent().getLongExtra("EXTRA_THEME", 0));
        setHeader(R.id.activity_answers_TextView_question, "QUESTIONS", "question", extra_question);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.activity_answers_fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), NewTextActivity.class);
                intent.putExtra(NewTextActivity.ACTION, NewTextActivity.NEW_ANSWER);
                // The editor gets this question's id so that the answer it saves belongs to it.
                intent.putExtra("EXTRA_QUESTION", extra_question);
                startActivity(intent);
            }
        });
    }

    private void setHeader(int id, String table, String column, long rowId) {
        // Only the id is bound as an argument; the table and column are the callers' literals.
        Cursor cursor = db.query(table, null, "_id=?", new String[]{Long.toString(rowId)}, null, null, null);
        // With no matching row, the TextView keeps its layout text.
        if (cursor.moveToFirst()) {
            ((TextView) findViewById(id)).setText(cursor.getString(cursor.getColumnIndex(column)));
        }
        cursor.close();
    }

    /**
     * Closes the database after the fragment, which borrows it, has been destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        dbHelper.close();
    }

    public SQLiteDatabase getDB() {
        return db;
    }

    public long getQUESTION_ID() {
        // The id from the intent, or 0 if the extra was missing.
        return extra_question;
    }
}
