/*
 * Opens the app's SQLite file in a QuickAnswersData folder on external storage, building the five
 * tables on first use and migrating older files forward. SQLiteOpenHelper compares the file's
 * stored version with DATABASE_VERSION and calls onCreate for a new file or onUpgrade for an older
 * one. onCreate and the upgrade steps share the same CREATE strings, so a fresh file and an
 * upgraded one end with the same IMAGES layout.
 */
package ru.miterix.quickanswers.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.provider.BaseColumns;
import android.util.Log;

import java.io.File;

public class DBHelper extends SQLiteOpenHelper{
    private final String TAG = "DATABASE";
    Context context;

    /**
     * Raising this needs a matching step in onUpgrade, because onCreate always builds the newest
     * layout directly.
     */
    public static final int DATABASE_VERSION = 4;
    public static final String DATABASE_NAME = "QuickAnswers.db";

    /**
     * An INTEGER PRIMARY KEY column aliases the rowid, so SQLite assigns _id on insert when none
     * is given.
     */
    public static final String SQL_CREATE_SUBJECTS_TABLE =
            "CREATE TABLE " + DBContract.TSubjects.TABLE_NAME + " (" +
                    BaseColumns._ID + " INTEGER PRIMARY KEY, " +
                    DBContract.TSubjects.COLUMN_SUBJECT + " TEXT);";

    public static final String SQL_CREATE_THEMES_TABLE =
            "CREATE TABLE " + DBContract.TThemes.TABLE_NAME + " (" +
                    BaseColumns._ID + " INTEGER PRIMARY KEY, " +
                    DBContract.TThemes.COLUMN_SUBJECT_ID + " INTEGER, " +
                    DBContract.TThemes.COLUMN_THEME + " TEXT);";

    public static final String SQL_CREATE_QUESTIONS_TABLE =
            "CREATE TABLE " + DBContract.TQuestions.TABLE_NAME + " (" +
                    BaseColumns._ID + " INTEGER PRIMARY KEY, " +
                    DBContract.TQuestions.COLUMN_THEME_ID + " INTEGER, " +
                    DBContract.TQuestions.COLUMN_QUESTION + " TEXT);";

    public static final String SQL_CREATE_ANSWERS_TABLE =
            "CREATE TABLE " + DBContract.TAnswers.TABLE_NAME + " (" +
                    BaseColumns._ID + " INTEGER PRIMARY KEY, " +
                    DBContract.TAnswers.COLUMN_QUESTION_ID + " INTEGER, " +
                    DBContract.TAnswers.COLUMN_ANSWER + " TEXT);";
    public static final String SQL_CREATE_IMAGES_TABLE =
            "CREATE TABLE " + DBContract.TImages.TABLE_NAME + " (" +
                    BaseColumns._ID + " INTEGER PRIMARY KEY, " +
                    DBContract.TImages.COLUMN_PATH + " TEXT, " +
                    DBContract.TImages.COLUMN_DESCRIPTION + " TEXT, " +
                    DBContract.TImages.COLUMN_QUESTION_ID + " INTEGER);";

    /**
     * An absolute path goes to SQLiteOpenHelper instead of a bare name, so the file lives on
     * external storage rather than in the app's private database folder, and opening it depends on
     * that storage being available.
     */
    public DBHelper(Context context) {
        /*
        Constructor:
        context: Main Activity context
        name: the name of database
        factory: null
        version: version of database
        */
        super(context, Environment.getExternalStorageDirectory() +
                File.separator + "QuickAnswersData" +
                File.separator + DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Runs only for a file with no version yet; it makes all five tables in their current form, so
     * no upgrade step runs afterward.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_SUBJECTS_TABLE);
        db.execSQL(SQL_CREATE_THEMES_TABLE);
        db.execSQL(SQL_CREATE_QUESTIONS_TABLE);
        db.execSQL(SQL_CREATE_ANSWERS_TABLE);
        db.execSQL(SQL_CREATE_IMAGES_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        /*upgrade is done in several steps
        1) executed when version < 2, version updates to 2
        2) executed when version < 3, version updates to 3
        3) executed when version < 4, version updates to 4
        The version of the database is the value passed to super()*/

        if (oldVersion < 2){
            upgradeDatabaseToVersion2(sqLiteDatabase);
        }
        // These are separate ifs, not else-if: a file at version 1 runs all three steps in turn,
        // while one at version 3 runs only the last.
        if (oldVersion < 3){
            upgradeDatabaseToVersion3(sqLiteDatabase);
        }
        if (oldVersion < 4){
            upgradeDatabaseToVersion4(sqLiteDatabase);
        }
    }
    private void upgradeDatabaseToVersion2(SQLiteDatabase db) {
        //Update from version 1 to version 2 was made
        // by adding SUBJECTS tbl and subject_id into THEMES tbl
        db.execSQL(SQL_CREATE_SUBJECTS_TABLE);
        // ADD COLUMN leaves subject_id NULL for every theme that already exists.
        String SQL_ALTER_THEMES_TABLE =
                "ALTER TABLE " + DBContract.TThemes.TABLE_NAME +
                " ADD COLUMN " + DBContract.TThemes.COLUMN_SUBJECT_ID + " INTEGER";
        db.execSQL(SQL_ALTER_THEMES_TABLE);
        Log.d(TAG, "Database updated to version 2.");
    }
    private void upgradeDatabaseToVersion3(SQLiteDatabase db) {
        //Update from version 2 to version 3 was made
        // by adding IMAGES tbl
        db.execSQL(SQL_CREATE_IMAGES_TABLE);
        Log.d(TAG, "Database updated to version 3.");
    }
    private void upgradeDatabaseToVersion4(SQLiteDatabase db) {
        //Update from version 3 to version 4 was made
        // IMAGES tbl was deleted and created again in a new way
        String SQL_DROP_IMAGES_TABLE = "DROP TABLE " + DBContract.TImages.TABLE_NAME + ";";
        // DROP TABLE without IF EXISTS needs IMAGES present, which holds because version 3 files
        // have it and older ones just made it in step 3; any stored image rows are lost.
        db.execSQL(SQL_DROP_IMAGES_TABLE);
        db.execSQL(SQL_CREATE_IMAGES_TABLE);
        Log.d(TAG, "Database updated to version 4.");
    }
}
