package ru.miterix.quickanswers.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.miterix.quickanswers.Screens.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import ru.miterix.quickanswers.R;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {
    /** The question ids of a search result, each checked to stand once. */
    private static Set<Long> found(Cursor cursor) {
        Set<Long> ids = new HashSet<>();
        while (cursor.moveToNext()) assertTrue(ids.add(cursor.getLong(cursor.getColumnIndex("_id"))));
        cursor.close();
        return ids;
    }

    private static Set<Long> ids(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    @Test
    public void searchesFindQuestionsOnceWhateverTheCase() throws Exception {
        notebook();
        SQLiteDatabase db = db();
        insert(db, "ANSWERS", "answer", "Who knows why", "question_id", 3);
        insert(db, "ANSWERS", "answer", "why not", "question_id", 1);

        assertEquals(ids(1L), found(Helper.searchInQuestions("wHY", db)));
        assertEquals(ids(1L, 3L), found(Helper.searchInAnswers("WHY", db)));
        assertEquals(ids(1L, 3L), found(Helper.searchInQuestionsAndInAnswers("why", db)));
        for (int mode = 0; mode < 3; mode++) {
            assertNull(search(mode, "", db));
            assertEquals(0, search(mode, "Euclid", db).getCount());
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
        Uri uri = Helper.getImageURI(app(), 1, db);
        assertEquals("content", uri.getScheme());
        assertEquals("ru.miterix.quickanswers.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/" + image.getName()));
        assertNull(Helper.getImageURI(app(), 2, db));
    }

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
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", picture);
        assertEquals(200, ((BitmapDrawable) load(picture).getDrawable()).getBitmap().getWidth());

        // Robolectric's decoder makes a bitmap of any bytes unless told to refuse them, as Android does.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File broken = new File(app().getCacheDir(), "broken.png");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not an image".getBytes());
        }
        Bitmap shown = ((BitmapDrawable) load(broken).getDrawable()).getBitmap();
        assertEquals(R.drawable.image_no_image, shadowOf(shown).getCreatedFromResId());
    }

    @Test
    public void sampleSizeIsTheLargestHalvingThatKeepsBothSidesAtTheRequest() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 4000;
        options.outHeight = 3000;
        assertEquals(4, Helper.BitmapLoader.calculateInSampleSize(options, 500, 500));
        assertEquals(1, Helper.BitmapLoader.calculateInSampleSize(options, 4000, 3000));
        assertEquals(1, Helper.BitmapLoader.calculateInSampleSize(options, 100, 2000));
    }
}
