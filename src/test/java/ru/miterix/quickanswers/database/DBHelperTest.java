/*
 * Builds, for each schema version 1 to 3, a database file in that version's layout with one row
 * per table, then opens it through DBHelper. It checks that the file reports version 4, that
 * IMAGES and THEMES have the expected columns, and that the old rows survive. Each pass deletes
 * the file, so the next pass starts from an empty path.
 */
package ru.miterix.quickanswers.database;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static ru.miterix.quickanswers.Screens.app;
import static ru.miterix.quickanswers.Screens.dataFolder;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {
    private static List<String> columns(SQLiteDatabase db, String table) {
        List<String> columns = new ArrayList<>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        while (cursor.moveToNext()) columns.add(cursor.getString(cursor.getColumnIndex("name")));
        cursor.close();
        return columns;
    }

    /** A file as each older version left it: its rows stay, IMAGES takes the new layout. */
    @Test
    public void olderFilesOpenUpgradedToVersion4() {
        File file = new File(dataFolder(), DBHelper.DATABASE_NAME);
        for (int version = 1; version <= 3; version++) {
            // SQLite cannot create missing parent folders, so the data folder must exist before
            // the file is opened.
            dataFolder().mkdirs();
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
            // THEMES starts with only two columns, so a version 1 file lacks the subject_id column
            // that the check below expects.
            old.execSQL("CREATE TABLE THEMES (_id INTEGER PRIMARY KEY, theme TEXT)");
            old.execSQL(DBHelper.SQL_CREATE_QUESTIONS_TABLE);
            old.execSQL(DBHelper.SQL_CREATE_ANSWERS_TABLE);
            // Only versions 2 and 3 get SUBJECTS and its one row, which is why SUBJECTS is
            // expected empty for a file from version 1.
            if (version >= 2) {
                old.execSQL(DBHelper.SQL_CREATE_SUBJECTS_TABLE);
                old.execSQL("ALTER TABLE THEMES ADD COLUMN subject_id INTEGER");
                old.execSQL("INSERT INTO SUBJECTS (subject) VALUES ('Math')");
            }
            if (version == 3) {
                // Version 3's IMAGES holds a BLOB keyed by answer_id, while the check below
                // expects path, description and question_id, so the upgrade must replace this
                // layout.
                old.execSQL("CREATE TABLE IMAGES (_id INTEGER PRIMARY KEY, image BLOB, answer_id INTEGER)");
            }
            old.execSQL("INSERT INTO THEMES (theme) VALUES ('Geometry')");
            old.execSQL("INSERT INTO QUESTIONS (theme_id, question) VALUES (1, 'Why?')");
            old.execSQL("INSERT INTO ANSWERS (question_id, answer) VALUES (1, 'Because')");
            // SQLiteOpenHelper compares this stored version with its own to decide whether to run
            // its upgrade.
            old.setVersion(version);
            old.close();

            SQLiteDatabase db = new DBHelper(app()).getWritableDatabase();
            assertEquals(4, db.getVersion());
            assertEquals(asList("_id", "path", "description", "question_id"), columns(db, "IMAGES"));
            assertEquals(asList("_id", "theme", "subject_id"), columns(db, "THEMES"));
            for (String table : new String[]{"THEMES", "QUESTIONS", "ANSWERS", "SUBJECTS"}) {
                Cursor rows = db.query(table, null, null, null, null, null, null);
                // Every table keeps its single row, except SUBJECTS from version 1, which expects
                // 0.
                assertEquals(table + " from version " + version,
                        table.equals("SUBJECTS") && version == 1 ? 0 : 1, rows.getCount());
                rows.close();
            }
            db.close();
            SQLiteDatabase.deleteDatabase(file);
        }
    }
}
