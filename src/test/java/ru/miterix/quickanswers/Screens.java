/*
 * Provides helpers for Robolectric tests: they open the app's database through DBHelper, seed
 * rows, and start activities with ActivityController. They also follow the intents the app started
 * and read what lists, subtitles and dialogs show. A test usually seeds with notebook, opens a
 * screen with start or follow, and acts with tap, act or press. It then calls back or idle so that
 * the reloads and posted UI work run before it reads rows or calls shows.
 */
package ru.miterix.quickanswers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.miterix.quickanswers.database.DBHelper;

/**
 * Drives the screens as a user does, on a small notebook that {@link #notebook} saves.
 */
public class Screens {
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SQLiteDatabase db() {
        // Each call makes a new helper and returns its open database; of the callers here, only
        // notebook closes what it gets.
        return new DBHelper(app()).getWritableDatabase();
    }

    public static File dataFolder() {
        // The test that opens QuickAnswers.db directly finds it in this folder, and notebook's
        // image file is created here too.
        return new File(Environment.getExternalStorageDirectory(), "QuickAnswersData");
    }

    public static long insert(SQLiteDatabase db, String table, String column, String text,
                              String parentColumn, long parent) {
        ContentValues cv = new ContentValues();
        cv.put(column, text);
        // Top-level SUBJECTS rows pass a null parentColumn, and then parent is ignored.
        if (parentColumn != null) cv.put(parentColumn, parent);
        // Returns the new row id, or -1 if SQLiteDatabase.insert fails.
        return db.insert(table, null, cv);
    }

    public static int count(SQLiteDatabase db, String table) {
        // Counts every row by querying the whole table.
        Cursor cursor = db.query(table, null, null, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Subjects Math (1) and Art (2); Math's themes Geometry (1) and Algebra (2), Art's Painting
     * (3); Geometry's questions Why? (1) and How? (2), Painting's Who? (3); Why?'s answers Because
     * (1) and Axioms (2) and its image file. The lists start in id order, the first row first.
     */
    public static File notebook() throws Exception {
        // The ids listed above hold only when the tables start empty; each test that calls this
        // does so first.
        SQLiteDatabase db = db();
        insert(db, "SUBJECTS", "subject", "Math", null, 0);
        insert(db, "SUBJECTS", "subject", "Art", null, 0);
        insert(db, "THEMES", "theme", "Geometry", "subject_id", 1);
        insert(db, "THEMES", "theme", "Algebra", "subject_id", 1);
        insert(db, "THEMES", "theme", "Painting", "subject_id", 2);
        insert(db, "QUESTIONS", "question", "Why?", "theme_id", 1);
        insert(db, "QUESTIONS", "question", "How?", "theme_id", 1);
        insert(db, "QUESTIONS", "question", "Who?", "theme_id", 3);
        insert(db, "ANSWERS", "answer", "Because", "question_id", 1);
        insert(db, "ANSWERS", "answer", "Axioms", "question_id", 1);
        File image = new File(dataFolder(), "why.png");
        // createNewFile returns false when the file already exists, so a second notebook in one
        // test fails here.
        assertTrue(image.createNewFile());
        // The image row belongs to question 1, so deleting Why? is expected to remove both the row
        // and the file.
        insert(db, "IMAGES", "path", image.getPath(), "question_id", 1);
        db.close();
        return image;
    }

    /** The extras that open Math, Geometry and Why?; each screen reads those it needs. */
    public static Intent opening(Class<? extends Activity> screen) {
        // The 1L literals matter because getLongExtra finds only long extras; an int extra would
        // come back as the default 0.
        return new Intent(app(), screen).putExtra("EXTRA_SUBJECT", 1L)
                .putExtra("EXTRA_THEME", 1L).putExtra("EXTRA_QUESTION", 1L);
    }

    public static <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
        // setup runs the activity through create, start and resume and makes it visible, so
        // onResume has already loaded the list.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Starts the activity that the app started last, checking that it is the expected one. */
    public static <T extends Activity> ActivityController<T> follow(Class<T> screen) {
        // getNextStartedActivity removes the intent it returns and gives null when none is left,
        // which edits relies on.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return start(screen, intent);
    }

    /** Types the text into the NewTextActivity that was started last and presses its FAB. */
    public static NewTextActivity type(String text) {
        NewTextActivity screen = follow(NewTextActivity.class).get();
        ((EditText) screen.findViewById(R.id.activity_new_text_EditText)).setText(text);
        screen.findViewById(R.id.activity_new_text_fab).performClick();
        return screen;
    }

    /** What the user sees on coming back to the screen. */
    public static void back(ActivityController<?> screen) {
        // Pause then resume mirrors coming back from another screen, so onResume reloads the data.
        screen.pause().resume();
        idle();
    }

    public static void idle() {
        // Runs the tasks posted to the main looper, such as list and spinner updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static ListView list(ActivityController<?> screen, int id) {
        return (ListView) screen.get().findViewById(id);
    }

    public static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row's view is built fresh with no recycled view, and the cast requires the item
            // layout's root to be a TextView.
            rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return rows;
    }

    public static void tap(ListView list, int position) {
        // The id is taken from the adapter, so the click listener gets the row's _id even if the
        // child view is null.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    public static String subtitle(ActivityController<? extends AppCompatActivity> screen) {
        return screen.get().getSupportActionBar().getSubtitle().toString();
    }

    /**
     * Long-presses the given rows and picks the action mode's item; the mode is the screen's CAB,
     * or that of the answers screen's fragment.
     */
    public static void act(ActivityController<?> screen, ListView list, int item, int... rows) {
        // In CHOICE_MODE_MULTIPLE_MODAL, the first check starts the action mode, which sets CAB.
        for (int row : rows) list.setItemChecked(row, true);
        Object owner = screen.get();
        if (owner instanceof AnswersActivity) {
            owner = ((AnswersActivity) owner).getSupportFragmentManager().findFragmentByTag("answers");
        }
        // CAB is read by reflection from the activity, or from the fragment found by the tag
        // answers.
        ActionMode mode = ReflectionHelpers.getField(owner, "CAB");
        // Performing the item runs the listener's onActionItemClicked as a tap on it would.
        mode.getMenu().performIdentifierAction(item, 0);
    }

    public static void press(int button) {
        // The latest dialog is the one the last action opened.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        idle();
    }

    public static boolean shows(View view, String text) {
        idle();
        // Matches only the exact text, and then counts it only when the view and all its parents
        // are visible.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    public static boolean snackbar(ActivityController<?> screen) {
        return shows(screen.get().getWindow().getDecorView(),
                app().getString(R.string.snackbar_more_than_one_items_selected));
    }
}
