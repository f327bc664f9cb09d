/*
 * Runs end-to-end flows on the four list screens and the older answers screen under Robolectric:
 * launching, browsing down and Up, adding through the FAB, editing, deleting, sorting and moving.
 * Each test builds its data with Screens.notebook or through the UI, then checks list rows,
 * subtitles, dialogs and the database. The static helpers adds, edits, deletes and sorts repeat
 * the same steps on whichever screen, list and menu ids they are given. This lets one helper check
 * every screen in turn.
 */
package ru.miterix.quickanswers;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.miterix.quickanswers.Screens.*;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static Intent launcher() {
        // The intent the manifest marks as the app's launcher.
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    @Test
    public void launcherOpensSubjectsOnTheDatabaseFile() {
        Intent launch = launcher();
        assertEquals(SubjectsActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<SubjectsActivity> empty = start(SubjectsActivity.class, launch);
        // With no rows, the empty view is visible and the subtitle counts 0.
        assertTrue(empty.get().findViewById(R.id.activity_subjects_TextView_emptyView).isShown());
        assertEquals("Subjects: 0", subtitle(empty));

        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                new File(dataFolder(), "QuickAnswers.db").getPath(), null, 0);
        // Right after the first start, five tables must exist besides Android's own metadata
        // table.
        Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name<>'android_metadata' ORDER BY name", null);
        assertEquals(5, tables.getCount());
        tables.close();
        // The rows go in through this direct handle rather than the app, so the second start must
        // read them fresh.
        insert(db, "SUBJECTS", "subject", "Math", null, 0);
        insert(db, "SUBJECTS", "subject", "Art", null, 0);

        ActivityController<SubjectsActivity> two = start(SubjectsActivity.class, launch);
        assertEquals(asList("Math", "Art"), rows(list(two, R.id.activity_subjects_ListView)));
        assertEquals("Subjects: 2", subtitle(two));
        assertFalse(two.get().findViewById(R.id.activity_subjects_TextView_emptyView).isShown());
    }

    @Test
    public void tapsBrowseDownAndUpGoesBackToTheSameScreen() throws Exception {
        notebook();
        ActivityController<SubjectsActivity> subjects = start(SubjectsActivity.class, launcher());
        // Position 0 is Math, id 1, because the lists start in id order.
        tap(list(subjects, R.id.activity_subjects_ListView), 0);
        ActivityController<ThemesActivity> themes = follow(ThemesActivity.class);
        assertTrue(shows(themes.get().findViewById(R.id.activity_themes_TextView_subject), "Math"));
        assertEquals(asList("Geometry", "Algebra"), rows(list(themes, R.id.activity_themes_ListView)));
        assertEquals("Themes: 2", subtitle(themes));

        tap(list(themes, R.id.activity_themes_ListView), 0);
        ActivityController<QuestionsActivity> questions = follow(QuestionsActivity.class);
        View questionsView = questions.get().getWindow().getDecorView();
        // The questions screen also shows the names of its subject and theme.
        assertTrue(shows(questionsView, "Math") && shows(questionsView, "Geometry"));
        assertEquals(asList("Why?", "How?"), rows(list(questions, R.id.activity_questions_ListView)));
        assertEquals("Questions: 2", subtitle(questions));

        tap(list(questions, R.id.activity_questions_ListView), 0);
        ActivityController<AnswersActivity> answers = follow(AnswersActivity.class);
        View answersView = answers.get().getWindow().getDecorView();
        assertTrue(shows(answersView, "Math") && shows(answersView, "Geometry") && shows(answersView, "Why?"));
        assertEquals(asList("Because", "Axioms"), rows(list(answers, R.id.fragment_answers_ListView)));
        assertEquals("Answers: 2", subtitle(answers));

        // Each Up is checked from the screen on top down to the list of subjects.
        up(answers, QuestionsActivity.class);
        up(questions, ThemesActivity.class);
        up(themes, SubjectsActivity.class);
        // The screen that Up goes back to is kept (singleTop) and still shows its parent's rows.
        questions.newIntent(new Intent(app(), QuestionsActivity.class));
        back(questions);
        assertEquals(asList("Why?", "How?"), rows(list(questions, R.id.activity_questions_ListView)));
    }

    /** Up is handled, and goes to the screen below, whose existing instance comes back. */
    private static void up(ActivityController<? extends AppCompatActivity> screen, Class<?> below) throws Exception {
        // clickMenuItem returns true only when the activity handled the home item.
        assertTrue(shadowOf(screen.get()).clickMenuItem(android.R.id.home));
        Intent up = screen.get().getSupportParentActivityIntent();
        assertEquals(below.getName(), up.getComponent().getClassName());
        // singleTop means Up brings back the existing instance instead of creating a new one.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP,
                app().getPackageManager().getActivityInfo(up.getComponent(), 0).launchMode);
    }

    /** The FAB opens the NEW_ editor, whose saved text the list shows on return. */
    static ListView adds(ActivityController<?> screen, int fab, int listId, String text) {
        screen.get().findViewById(fab).performClick();
        // isFinishing shows that the editor closed itself after saving.
        assertTrue(type(text).isFinishing());
        back(screen);
        ListView list = list(screen, listId);
        // The new row is checked in last place, which holds in the default id order.
        assertEquals(text, rows(list).get(list.getCount() - 1));
        return list;
    }

    @Test
    public void fabAddsRowsUnderTheParentThatTheListShows() {
        ActivityController<SubjectsActivity> subjects = start(SubjectsActivity.class, launcher());
        subjects.get().findViewById(R.id.activity_subjects_fab).performClick();
        // Empty text gives the no-text snackbar, keeps the editor open and saves nothing.
        NewTextActivity empty = type("");
        assertEquals("New subject", empty.getSupportActionBar().getTitle());
        assertTrue(shows(empty.findViewById(R.id.activity_new_text_CoordinatorLayout),
                app().getString(R.string.activity_new_text_snackbar_noTextToAdd)));
        assertFalse(empty.isFinishing());
        back(subjects);
        assertEquals(0, list(subjects, R.id.activity_subjects_ListView).getCount());

        // Tapping position 0 opens the row just added, the only one in each list.
        tap(adds(subjects, R.id.activity_subjects_fab, R.id.activity_subjects_ListView, "Math"), 0);
        ActivityController<ThemesActivity> themes = follow(ThemesActivity.class);
        tap(adds(themes, R.id.activity_themes_fab, R.id.activity_themes_ListView, "Geometry"), 0);
        ActivityController<QuestionsActivity> questions = follow(QuestionsActivity.class);
        tap(adds(questions, R.id.activity_questions_fab, R.id.activity_questions_ListView, "Why?"), 0);
        ActivityController<AnswersActivity> answers = follow(AnswersActivity.class);
        adds(answers, R.id.activity_answers_fab, R.id.fragment_answers_ListView, "Because");
        assertEquals("Answers: 1", subtitle(answers));

        // The other subject, theme and question list none of these rows.
        tap(adds(subjects, R.id.activity_subjects_fab, R.id.activity_subjects_ListView, "Art"), 1);
        assertEquals(0, list(follow(ThemesActivity.class), R.id.activity_themes_ListView).getCount());
        tap(adds(themes, R.id.activity_themes_fab, R.id.activity_themes_ListView, "Algebra"), 1);
        assertEquals(0, list(follow(QuestionsActivity.class), R.id.activity_questions_ListView).getCount());
        tap(adds(questions, R.id.activity_questions_fab, R.id.activity_questions_ListView, "How?"), 1);
        assertEquals(0, list(follow(AnswersActivity.class), R.id.fragment_answers_ListView).getCount());
    }

    /** The editor started last shows the text, and saves it with "!" appended. */
    static NewTextActivity appends(String text) {
        NewTextActivity editor = follow(NewTextActivity.class).get();
        // ET_text is read directly, so it must stay visible to this package.
        assertEquals(text, editor.ET_text.getText().toString());
        editor.ET_text.append("!");
        editor.findViewById(R.id.activity_new_text_fab).performClick();
        return editor;
    }

    /** Edits the first row to text + "!"; two checked rows give the snackbar and open nothing. */
    static void edits(ActivityController<?> screen, int listId, int edit, String title, String text) {
        ListView list = list(screen, listId);
        // Checking rows 0 and 1 before picking edit must show the snackbar.
        act(screen, list, edit, 0, 1);
        assertTrue(snackbar(screen));
        // No editor was started, so the queue of started intents is empty.
        assertNull(shadowOf(app()).getNextStartedActivity());
        // Clearing the checks and resuming ends the mode, so the next act starts from no
        // selection.
        list.clearChoices();
        back(screen);

        act(screen, list, edit, 0);
        assertEquals(title, appends(text).getSupportActionBar().getTitle());
        back(screen);
        assertEquals(text + "!", rows(list).get(0));
    }

    @Test
    public void editOfOneCheckedRowSavesItsNewText() throws Exception {
        notebook();
        edits(start(SubjectsActivity.class, launcher()), R.id.activity_subjects_ListView,
                R.id.menu_action_mode_subjects_edit, "Edit subject", "Math");
        edits(start(ThemesActivity.class, opening(ThemesActivity.class)), R.id.activity_themes_ListView,
                R.id.menu_action_mode_themes_edit, "Edit theme", "Geometry");
        edits(start(QuestionsActivity.class, opening(QuestionsActivity.class)), R.id.activity_questions_ListView,
                R.id.menu_action_mode_questions_edit, "Edit question", "Why?");
        edits(start(AnswersActivity.class, opening(AnswersActivity.class)), R.id.fragment_answers_ListView,
                R.id.menu_action_mode_answers_edit, "Edit answer", "Because");
    }

    /** Cancel keeps the first row; OK deletes it and the count follows. */
    static void deletes(ActivityController<? extends AppCompatActivity> screen,
                        int listId, int delete, String left) {
        ListView list = list(screen, listId);
        act(screen, list, delete, 0);
        press(R.id.dialog_deleting_button_cancel);
        // Cancel leaves both rows in place.
        assertEquals(2, list.getCount());
        list.clearChoices();
        back(screen);
        act(screen, list, delete, 0);
        press(R.id.dialog_deleting_button_ok);
        assertEquals(asList(left), rows(list));
        // The subtitle ends with the new count, whatever the screen's label is.
        assertTrue(subtitle(screen).endsWith(": 1"));
    }

    @Test
    public void deleteAsksAndTakesTheRowsBelowWithIt() throws Exception {
        File image = notebook();
        // The lists are cleared from answers upward, each leaving one row: Axioms, How?, Algebra,
        // Art.
        deletes(start(AnswersActivity.class, opening(AnswersActivity.class)), R.id.fragment_answers_ListView,
                R.id.menu_action_mode_answers_delete, "Axioms");
        deletes(start(QuestionsActivity.class, opening(QuestionsActivity.class)), R.id.activity_questions_ListView,
                R.id.menu_action_mode_questions_delete, "How?");
        // Deleting Why? removed its image file from disk along with its row.
        assertFalse(image.exists());
        // Deleting Geometry also takes How?, the question that is left under it.
        deletes(start(ThemesActivity.class, opening(ThemesActivity.class)), R.id.activity_themes_ListView,
                R.id.menu_action_mode_themes_delete, "Algebra");
        deletes(start(SubjectsActivity.class, launcher()), R.id.activity_subjects_ListView,
                R.id.menu_action_mode_subjects_delete, "Art");
        SQLiteDatabase db = db();
        // Deleting Math takes Algebra with it, so only Painting and its question Who? remain;
        // every answer and image went with Why?.
        assertEquals(1, count(db, "THEMES"));
        assertEquals(1, count(db, "QUESTIONS"));
        assertEquals(0, count(db, "ANSWERS") + count(db, "IMAGES"));
    }

    /** The dialog starts on creation order; Cancel keeps it, OK with alphabet sorts. */
    static void sorts(ActivityController<?> screen, int listId, int sort, String first, String second) {
        ListView list = list(screen, listId);
        // The menu item opens the sort dialog, which starts on id order.
        shadowOf(screen.get()).clickMenuItem(sort);
        assertTrue(((RadioButton) ShadowDialog.getLatestDialog()
                .findViewById(R.id.dialog_sort_order_RadioButton_id)).isChecked());
        ShadowDialog.getLatestDialog()
                .findViewById(R.id.dialog_sort_order_RadioButton_alphabet).performClick();
        // Cancel after choosing alphabet leaves the order unchanged.
        press(R.id.dialog_sort_order_button_cancel);
        assertEquals(asList(first, second), rows(list));
        shadowOf(screen.get()).clickMenuItem(sort);
        ShadowDialog.getLatestDialog()
                .findViewById(R.id.dialog_sort_order_RadioButton_alphabet).performClick();
        press(R.id.dialog_sort_order_button_ok);
        // OK with alphabet swaps the two, e.g. Art before Math and Axioms before Because.
        assertEquals(asList(second, first), rows(list));
    }

    @Test
    public void sortDialogReordersEachList() throws Exception {
        notebook();
        sorts(start(SubjectsActivity.class, launcher()), R.id.activity_subjects_ListView,
                R.id.menu_activity_subjects_sort_order, "Math", "Art");
        sorts(start(ThemesActivity.class, opening(ThemesActivity.class)), R.id.activity_themes_ListView,
                R.id.menu_activity_themes_sort_order, "Geometry", "Algebra");
        sorts(start(QuestionsActivity.class, opening(QuestionsActivity.class)), R.id.activity_questions_ListView,
                R.id.menu_activity_questions_sort_order, "Why?", "How?");
        sorts(start(AnswersActivity.class, opening(AnswersActivity.class)), R.id.fragment_answers_ListView,
                R.id.menu_activity_answers_sort_order, "Because", "Axioms");
    }

    @Test
    public void moveTakesQuestionsToAnotherThemeAndThemesToAnotherSubject() throws Exception {
        notebook();
        // Music gets id 3 and has no themes.
        insert(db(), "SUBJECTS", "subject", "Music", null, 0);
        ActivityController<QuestionsActivity> questions = start(QuestionsActivity.class, opening(QuestionsActivity.class));
        ListView list = list(questions, R.id.activity_questions_ListView);
        act(questions, list, R.id.menu_action_mode_questions_move, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner themesSpinner = (Spinner) dialog.findViewById(R.id.dialog_moving_questions_Spinner_themes);
        // The subjects spinner starts on Math, so the themes spinner lists Math's two themes.
        assertEquals(2, themesSpinner.getCount());
        ((Spinner) dialog.findViewById(R.id.dialog_moving_questions_Spinner_subjects)).setSelection(1);
        // idle lets the subjects spinner's selection callback refill the themes spinner.
        idle();
        // Art (position 1) has only Painting, whose id is 3.
        assertEquals(1, themesSpinner.getCount());
        assertEquals(3, themesSpinner.getSelectedItemId());
        press(R.id.dialog_moving_questions_button_ok);
        // Why? now belongs to Painting, so only How? stays under Geometry.
        assertEquals(asList("How?"), rows(list));
        assertEquals("Questions: 1", subtitle(questions));
        // A subject with no themes takes none of them.
        act(questions, list, R.id.menu_action_mode_questions_move, 0);
        ((Spinner) ShadowDialog.getLatestDialog()
                .findViewById(R.id.dialog_moving_questions_Spinner_subjects)).setSelection(2);
        idle();
        // Music, at position 2, has no themes, and OK must leave How? where it is.
        press(R.id.dialog_moving_questions_button_ok);
        assertEquals(asList("How?"), rows(list));
        // Painting lists Why? (id 1) before Who? (id 3) in id order.
        assertEquals(asList("Why?", "Who?"), rows(list(start(QuestionsActivity.class,
                opening(QuestionsActivity.class).putExtra("EXTRA_THEME", 3L)), R.id.activity_questions_ListView)));

        ActivityController<ThemesActivity> themes = start(ThemesActivity.class, opening(ThemesActivity.class));
        // Row 1 is Algebra, which is moved to Art.
        act(themes, list(themes, R.id.activity_themes_ListView), R.id.menu_action_mode_themes_move, 1);
        ((Spinner) ShadowDialog.getLatestDialog()
                .findViewById(R.id.dialog_moving_themes_Spinner_subjects)).setSelection(1);
        press(R.id.dialog_moving_themes_button_ok);
        assertEquals(asList("Geometry"), rows(list(themes, R.id.activity_themes_ListView)));
        // Art now lists Algebra (id 2) before Painting (id 3).
        assertEquals(asList("Algebra", "Painting"), rows(list(start(ThemesActivity.class,
                opening(ThemesActivity.class).putExtra("EXTRA_SUBJECT", 2L)), R.id.activity_themes_ListView)));
    }

    @Test
    public void oldAnswersScreenListsEditsSortsDeletesAndAdds() throws Exception {
        notebook();
        ActivityController<OLD_AnswersActivity> old = start(OLD_AnswersActivity.class, opening(OLD_AnswersActivity.class));
        // The first handle is kept so the end of the test can check that it was closed.
        SQLiteDatabase first = old.get().db;
        View view = old.get().getWindow().getDecorView();
        assertTrue(shows(view, "Math") && shows(view, "Geometry") && shows(view, "Why?"));
        assertEquals("Answers: 2", subtitle(old));
        ListView list = list(old, R.id.activity_answers_ListView);
        // A plain tap on row 1 opens the editor for Axioms on this screen.
        tap(list, 1);
        assertEquals("Edit answer", appends("Axioms").getSupportActionBar().getTitle());
        back(old);
        assertEquals(asList("Because", "Axioms!"), rows(list));

        edits(old, R.id.activity_answers_ListView, R.id.menu_action_mode_answers_edit, "Edit answer", "Because");
        // After the edits the rows are Because! and Axioms!, and alphabet order puts Axioms!
        // first.
        sorts(old, R.id.activity_answers_ListView, R.id.menu_activity_answers_sort_order, "Because!", "Axioms!");
        // Row 0 is now Axioms!, so deleting it leaves Because!.
        deletes(old, R.id.activity_answers_ListView, R.id.menu_action_mode_answers_delete, "Because!");
        // The list stays alphabetical, so Zeal lands after Because!, in last place where adds
        // checks it.
        adds(old, R.id.activity_answers_fab, R.id.activity_answers_ListView, "Zeal");
        assertEquals("Answers: 2", subtitle(old));
        // The returns, sorts and deletes above reload on the one database, which the screen's end closes.
        old.pause().stop().destroy();
        // Both the first handle and the current one must be closed once the activity is destroyed.
        assertFalse(first.isOpen() || old.get().db.isOpen());
    }
}
