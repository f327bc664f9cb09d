/*
 * Tests Helper's searches, subject deletion, image URIs and bitmap loading under Robolectric, on
 * the data that notebook() sets up. The search test opens its own connection through a cursor
 * factory that records every cursor, so found() can check that only the returned cursor is still
 * open and that each question id appears once. The bitmap tests decode PNG files written with
 * ImageIO and wait for the loader's task before reading the view's drawable.
 */
package ru.miterix.quickanswers.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.miterix.quickanswers.Screens.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import ru.miterix.quickanswers.R;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {
    /** Every cursor that the searches' database opens. */
    private final List<Cursor> cursors = new ArrayList<>();

    /** The question ids of a search result, each checked to stand once; no other cursor is left open. */
    private Set<Long> found(Cursor cursor) {
        // A search that leaves any intermediate cursor open fails here.
        for (Cursor each : cursors) assertTrue(each == cursor || each.isClosed());
        Set<Long> ids = new HashSet<>();
        while (cursor.moveToNext()) assertTrue(ids.add(cursor.getLong(cursor.getColumnIndex("_id"))));
        cursor.close();
        return ids;
    }

    /**
     * With no arguments this builds the empty set expected from a search that matches nothing.
     */
    private static Set<Long> ids(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    @Test
    public void searchesFindQuestionsOnceWhateverTheCase() throws Exception {
        notebook();
        // Every query on this connection goes through the lambda, which records its cursor for
        // found(); flag 0 opens the file read-write.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(db().getPath(), (database, driver, table, query) -> {
            Cursor cursor = new SQLiteCursor(driver, table, query);
            cursors.add(cursor);
            return cursor;
        }, 0);
        // After these inserts, questions 3 and 1 each have an answer containing "why", so the
        // answer and combined searches expect {1, 3}, with question 1 listed only once.
        insert(db, "ANSWERS", "answer", "Who knows why", "question_id", 3);
        insert(db, "ANSWERS", "answer", "why not", "question_id", 1);

        // The query's case differs from the stored "why" and "Why", so each search must match
        // regardless of case.
        assertEquals(ids(1L), found(Helper.searchInQuestions("wHY", db)));
        assertEquals(ids(1L, 3L), found(Helper.searchInAnswers("WHY", db)));
        assertEquals(ids(1L, 3L), found(Helper.searchInQuestionsAndInAnswers("why", db)));
        // Modes 0 to 2 select the three searches; empty text must give null, and text that matches
        // nothing must give an empty cursor.
        for (int mode = 0; mode < 3; mode++) {
            assertNull(search(mode, "", db));
            assertEquals(ids(), found(search(mode, "Euclid", db)));
        }
    }

    private static Cursor search(int mode, String text, SQLiteDatabase db) {
        if (mode == 0) return Helper.searchInQuestions(text, db);
        if (mode == 1) return Helper.searchInAnswers(text, db);
        return Helper.searchInQuestionsAndInAnswers(text, db);
    }

    /** One call takes a subject's whole tree, image files included, and leaves the others. */
    @Test
    public void deletingASubjectCascadesToItsImageFiles() throws Exception {
        // notebook() returns the image file that belongs to subject 1's tree, which must be gone
        // from disk after the delete.
        File image = notebook();
        SQLiteDatabase db = db();
        Helper.deleteSubjects(new long[]{1}, db);
        assertFalse(image.exists());
        assertEquals(1, count(db, "SUBJECTS"));
        assertEquals(1, count(db, "THEMES"));
        assertEquals(1, count(db, "QUESTIONS"));
        assertEquals(0, count(db, "ANSWERS") + count(db, "IMAGES"));
    }

    @Test
    public void imageUriGoesThroughTheFileProvider() throws Exception {
        File image = notebook();
        SQLiteDatabase db = db();
        // Image 1 must yield a content URI under the app's file provider that ends in the file's
        // name; id 2 must give null.
        Uri uri = Helper.getImageURI(app(), 1, db);
        assertEquals("content", uri.getScheme());
        assertEquals("ru.miterix.quickanswers.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/" + image.getName()));
        assertNull(Helper.getImageURI(app(), 2, db));
    }

    /**
     * get() blocks until the background decode ends, and idle() follows so the result reaches the
     * view before the caller reads it.
     */
    private static ImageView load(File file) throws Exception {
        ImageView view = new ImageView(app());
        Helper.BitmapLoader.loadBitmap(app(), file.getPath(), view, null, 100, 100);
        Helper.BitmapLoader.getBitmapWorkerTask(view).get();
        idle();
        return view;
    }

    @Test
    public void bitmapLoaderScalesTheImageOrShowsNoImage() throws Exception {
        File picture = new File(app().getCacheDir(), "picture.png");
        // With a 100x100 request, halving 400x300 once gives 200x150, which is still at least 100
        // on both sides; a second halving gives 100x75, which is too short, so the sample size is
        // 2 and the width is 200.
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", picture);
        assertEquals(200, ((BitmapDrawable) load(picture).getDrawable()).getBitmap().getWidth());

        // Robolectric's decoder makes a bitmap of any bytes unless told to refuse them, as Android does.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File broken = new File(app().getCacheDir(), "broken.png");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not an image".getBytes());
        }
        Bitmap shown = ((BitmapDrawable) load(broken).getDrawable()).getBitmap();
        // The undecodable file leaves the view showing a bitmap made from the no-image resource.
        assertEquals(R.drawable.image_no_image, shadowOf(shown).getCreatedFromResId());

        // Loads that come before the view's task has started: another path cancels that task, the
        // same path keeps it.
        PausedExecutorService background = new PausedExecutorService();
        // The paused executor holds every queued task until runAll, so none of the tasks below has
        // started.
        ShadowPausedAsyncTask.overrideExecutor(background);
        ImageView view = new ImageView(app());
        Helper.BitmapLoader.loadBitmap(app(), broken.getPath(), view, null, 100, 100);
        Helper.BitmapLoader.BitmapWorkerTask first = Helper.BitmapLoader.getBitmapWorkerTask(view);
        Helper.BitmapLoader.loadBitmap(app(), picture.getPath(), view, null, 100, 100);
        // A load for another path cancels the view's pending task and attaches a new one.
        assertTrue(first.isCancelled());
        Helper.BitmapLoader.BitmapWorkerTask second = Helper.BitmapLoader.getBitmapWorkerTask(view);
        Helper.BitmapLoader.loadBitmap(app(), picture.getPath(), view, null, 100, 100);
        // A load for the same path keeps the pending task instead of starting a new one.
        assertSame(second, Helper.BitmapLoader.getBitmapWorkerTask(view));
        // Only the picture's task is still live, so the view ends up with its 200-pixel-wide
        // bitmap.
        background.runAll();
        idle();
        assertEquals(200, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void sampleSizeIsTheLargestHalvingThatKeepsBothSidesAtTheRequest() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 4000;
        options.outHeight = 3000;
        // For 4000x3000 at 500x500: sizes 2 and 4 give 2000x1500 and 1000x750, but 8 gives
        // 500x375, which is too short, so the answer is 4; the exact size and a 2000 height
        // request each stop at 1.
        assertEquals(4, Helper.BitmapLoader.calculateInSampleSize(options, 500, 500));
        assertEquals(1, Helper.BitmapLoader.calculateInSampleSize(options, 4000, 3000));
        assertEquals(1, Helper.BitmapLoader.calculateInSampleSize(options, 100, 2000));
    }
}
