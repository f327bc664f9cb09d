/*
 * Static helpers for an Android SQLite store of subjects, themes, questions, answers and images,
 * plus an image loader and three text searches. The delete methods cascade downward: each deletes
 * its own rows, collects the child ids by foreign key, closes the cursor and calls the next level,
 * ending at deleteAnswers and deleteImages, which also removes the image file. moveThemes and
 * moveQuestions only rewrite the parent key. BitmapLoader decodes downsampled bitmaps on a
 * background thread and ties each ImageView to its latest task through an AsyncDrawable
 * placeholder, so stale results are dropped. Each search returns an open QUESTIONS cursor that the
 * caller must close.
 */
package ru.miterix.quickanswers.utility;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import ru.miterix.quickanswers.R;

// Помощник с общими функциями.
public class Helper
{
    //****************************************************************** VARIABLES
    private static final String TAG = "HELPER";

    /**
     * Public string keys for other classes; nothing in this file reads them.
     */
    public static final String EXTRA_THEME = "EXTRA_THEME";
    public static final String EXTRA_QUESTION = "EXTRA_QUESTION";
    public static final String EXTRA_ANSWER = "EXTRA_ANSWER";
    public static final String EXTRA_SUBJECT = "EXTRA_SUBJECT";

    /**
     * Three distinct mode codes whose names mirror the three search methods below; this file does
     * not switch on them.
     */
    public static final int SEARCH_IN_QUESTIONS = 1;
    public static final int SEARCH_IN_ANSWERS = 2;
    public static final int SEARCH_IN_QUESTIONS_AND_IN_ANSWERS = 3;

    //*************************************************************** MAIN MEHODS
    // УДАЛЯЕТ ПРЕДМЕТ/ТЕМУ/ВОПРОС/ОТВЕТ/ИЗОБРАЖЕНИЕ ИЗ БАЗЫ ДАННЫХ.
    public static void deleteSubjects(long subjectIDs[], SQLiteDatabase db) //SUBJECTS-THEMES
    {
        // One string is reused for each id, first as the row's own _id condition and then as the
        // child foreign-key condition.
        String condition = "";

        for(long every : subjectIDs)
        {
            // The parent row is deleted before its children are looked up; children are found by
            // their own subject_id column, so the missing parent does not hide them.
            condition = "_id=" + every;
            db.delete("SUBJECTS", condition, null);

            condition = "subject_id=" + every;
            Cursor curTheme = db.query("THEMES", null, condition, null, null, null, null);

            if(curTheme.getCount() != 0)
            {
                // Ids are copied into an array so the cursor can be closed before recursing, which
                // keeps at most one cursor per level open.
                long themeIDs[] = new long[curTheme.getCount()];

                curTheme.moveToFirst();
                for (int i = 0; i < curTheme.getCount(); i++)
                {
                    themeIDs[i] = curTheme.getLong(curTheme.getColumnIndex("_id"));
                    curTheme.moveToNext();
                }

                curTheme.close();
                // Recursion carries the delete down to questions, answers and images; for example
                // subject 5 with themes 7 and 8 leads to deleteThemes([7, 8]).
                deleteThemes(themeIDs, db);
            }

            else curTheme.close();

        }

        // Logs the number of ids passed in, not rows actually removed; an id with no row still
        // counts.
        Log.d(TAG, "Subjects deleted: " + Integer.toString(subjectIDs.length));
    }

    public static void deleteThemes(long themeIDs[], SQLiteDatabase db) //THEMES-QUESTIONS
    {
        String condition = "";

        for(long every : themeIDs)
        {
            condition = "_id=" + every;
            db.delete("THEMES", condition, null);

            condition = "theme_id=" + every;
            // Same pattern as deleteSubjects one level down: questions of this theme are gathered
            // by theme_id and handed to deleteQuestions.
            Cursor curQuestion = db.query("QUESTIONS", null, condition, null, null, null, null);

            if(curQuestion.getCount() != 0)
            {
                long questionIDs[] = new long[curQuestion.getCount()];

                curQuestion.moveToFirst();
                for (int i = 0; i < curQuestion.getCount(); i++)
                {
                    questionIDs[i] = curQuestion.getLong(curQuestion.getColumnIndex("_id"));
                    curQuestion.moveToNext();
                }

                curQuestion.close();
                deleteQuestions(questionIDs, db);
            }
            else curQuestion.close();
        }

        Log.d(TAG, "Themes deleted: " + Integer.toString(themeIDs.length));
    }

    public static void deleteQuestions(long questionIDs[], SQLiteDatabase db) //QUESTIONS-ANSWERS
    {
        String condition = "";

        for(long every : questionIDs)
        {
            condition = "_id=" + every;
            db.delete("QUESTIONS", condition, null);

            // Answers hang off the question through question_id and are passed to deleteAnswers.
            condition = "question_id=" + every;
            Cursor curAnswer = db.query("ANSWERS", null, condition, null, null, null, null);

            if(curAnswer.getCount() != 0)
            {
                long answerIDs[] = new long[curAnswer.getCount()];

                curAnswer.moveToFirst();
                for (int i = 0; i < curAnswer.getCount(); i++)
                {
                    answerIDs[i] = curAnswer.getLong(curAnswer.getColumnIndex("_id"));
                    curAnswer.moveToNext();
                }

                curAnswer.close();
                deleteAnswers(answerIDs, db);
            }
            else curAnswer.close();

            // Images also reference the question by question_id; they go through deleteImages so
            // their files on disk are removed as well as their rows.
            condition = "question_id=" + every;
            Cursor curImage = db.query("IMAGES", null, condition, null, null, null, null);

            if(curImage.getCount() != 0)
            {
                long imageIDs[] = new long[curImage.getCount()];

                curImage.moveToFirst();
                for (int i = 0; i < curImage.getCount(); i++)
                {
                    imageIDs[i] = curImage.getLong(curImage.getColumnIndex("_id"));
                    curImage.moveToNext();
                }

                curImage.close();
                deleteImages(imageIDs, db);
            }
            else curImage.close();
        }


        Log.d(TAG, "Questions deleted: " + Integer.toString(questionIDs.length));
    }

    public static void deleteAnswers(long answerIDs[], SQLiteDatabase db)
    {
        // One delete per id; an empty array deletes nothing and logs 0.
        for(long every : answerIDs) db.delete("ANSWERS", "_id="+every, null);

        Log.d(TAG, "Answers deleted: " + Integer.toString(answerIDs.length));
    }

    public static void deleteImages(long imageIDs[], SQLiteDatabase db)
    {
        for(long every : imageIDs)
        {
            // The path must be read before the row is deleted, because the row is the only record
            // of where the file lives.
            String path = null;
            Cursor curImage = db.query("IMAGES", null, "_id=" + every, null, null, null, null);
            if(curImage.moveToFirst()) path = curImage.getString(curImage.getColumnIndex("path"));
            curImage.close();

            if(path != null)
            {
                File fileImg = new File(path);
                // The result of File.delete is not checked; the row below is deleted whether or
                // not a file existed or could be removed.
                if(fileImg.exists()) fileImg.delete();
            }

            db.delete("IMAGES", "_id="+every, null);
        }

        Log.d(TAG, "Images deleted: " + Integer.toString(imageIDs.length));
    }

    // ПЕРЕМЕЩАЕТ ТЕМЫ/ВОПРОСЫ В ДРУГОЙ ПРЕДМЕТ/ТЕМУ.
    public static void moveThemes(long themeIDs[], long subject_id, SQLiteDatabase db)
    {
        // One ContentValues is reused for every update, since only the _id condition changes
        // between rows.
        ContentValues cv = new ContentValues();
        cv.put("subject_id", subject_id);

        for(long every : themeIDs)
        {
            // Only subject_id changes; the theme's questions follow automatically because they
            // point at the theme by theme_id. An unknown id updates zero rows but still logs.
            db.update("THEMES", cv, "_id="+every, null);
            Log.d(TAG, "Theme was changed.");
        }

    }

    public static void moveQuestions(long questionIDs[], long theme_id, SQLiteDatabase db)
    {
        ContentValues cv = new ContentValues();
        cv.put("theme_id", theme_id);

        for(long every : questionIDs)
        {
            // Only theme_id changes; answers and images stay linked through question_id.
            db.update("QUESTIONS", cv, "_id="+every, null);
            Log.d(TAG, "Question was changed.");
        }

    }

    // ВОЗВРАЩАЕТ URI ИЗОБРАЖЕНИЯ ПО ЕГО ID.
    public static Uri getImageURI(Context context, long image_id, SQLiteDatabase db)
    {
        File fileImg;
        Uri imageUri;

        // Looks up the single image row; a missing row leaves path null.
        Cursor curImage = db.query("IMAGES", null, "_id=" + image_id, null, null, null, null);

        String path = null;
        if(curImage.moveToFirst()) path = curImage.getString(curImage.getColumnIndex("path"));
        else imageUri = null;

        if(path != null)
        {
            fileImg = new File(path);
            // FileProvider.getUriForFile throws IllegalArgumentException when the file is not
            // under a path configured for this authority.
            imageUri = FileProvider.getUriForFile(context, "ru.miterix.quickanswers.fileprovider", fileImg);
        }
        else imageUri = null;

        // The cursor is closed only after the path string has been read from it; the return is
        // null when the row is missing or its path is null.
        curImage.close();
        return imageUri;
    }

    //************************************************************ ADDITIONAL CLASSES
    // КЛАСС ДЛЯ АСИНХРОННОЙ ЗАГРУЗКИ И МАСШТАБИРОВАНИЯ ИЗОБРАЖЕНИЙ.
    public static class BitmapLoader
    {
        /**
         * Picks the largest power of two that keeps half the image at or above the requested size.
         * Example: a 4000x3000 image with request 500x500 gives halves 2000x1500; the factor goes
         * 1→2 (1000x750 still fits)→4 (500x375 fails since 375<500), returning 4 and decoding to
         * 1000x750.
         */
        public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
        {
            // Raw height and width of image
            int height = options.outHeight;
            int width = options.outWidth;
            int inSampleSize = 1;

            // An image already within the requested size keeps factor 1 and decodes at full size.
            if (height > reqHeight || width > reqWidth)
            {
                int halfHeight = height / 2;
                int halfWidth = width / 2;

                // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                // height and width larger than the requested height and width.
                while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth)
                {
                    inSampleSize *= 2;
                }
            }

            return inSampleSize;
        }

        /**
         * Two passes: the first only fills outWidth and outHeight without allocating pixels, the
         * second decodes at the chosen sample factor. BitmapFactory.decodeFile returns null when
         * the file cannot be decoded, which onPostExecute turns into the fallback image.
         */
        public static Bitmap decodeSampledBitmapFromResource(String path, int reqWidth, int reqHeight)
        {

            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(path, options);
        }

        public static class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap>
        {
            /**
             * Weak reference, so a pending task does not keep a view alive after it is gone; get()
             * may then return null.
             */
            private final WeakReference<ImageView> imageViewReference;
            /**
             * Path being loaded; cancelPotentialWork compares it on the UI thread to decide
             * whether the running task can be reused.
             */
            private String data = null;
            /**
             * Target size passed to the decoder; loadBitmap sets it through setImageSize before
             * execute.
             */
            int reqWidth;
            int reqHeight;

            /**
             * The context argument is not stored.
             */
            public BitmapWorkerTask(Context context, ImageView imageView)
            {
                imageViewReference = new WeakReference<ImageView>(imageView);
            }

            public void setImageSize(int width, int height)
            {
                reqWidth = width;
                reqHeight = height;
            }

            @Override
            protected Bitmap doInBackground(String... par)
            {
                // Records the path again from the execute argument, the same value loadBitmap
                // already put in data.
                data = par[0];
                return decodeSampledBitmapFromResource(data, reqWidth, reqHeight);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap)
            {
                // A cancelled task's bitmap is discarded and handled as a failed decode.
                if (isCancelled()) bitmap = null;

                if(imageViewReference != null && bitmap != null)
                {
                    final ImageView imageView = imageViewReference.get();
                    // The view may since have been given another load; its current AsyncDrawable
                    // names the latest task, so only that task may write. A result from an older
                    // task for a reused view is dropped.
                    final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

                    if(this == bitmapWorkerTask && imageView != null) imageView.setImageBitmap(bitmap);
                }
                else if(bitmap == null)
                {
                    final ImageView imageView = imageViewReference.get();
                    final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

                    // The same ownership check guards the fallback, so a failed old task cannot
                    // overwrite a newer image.
                    if(this == bitmapWorkerTask && imageView != null) imageView.setImageResource(R.drawable.image_no_image);
                }
            }
        }

        /**
         * Placeholder drawable showing the given bitmap while the load runs and holding a weak
         * reference to the task that owns the view.
         */
        public static class AsyncDrawable extends BitmapDrawable
        {
            private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

            public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask)
            {
                super(res, bitmap);
                bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
            }

            public BitmapWorkerTask getBitmapWorkerTask()
            {
                return bitmapWorkerTaskReference.get();
            }
        }

        /**
         * Returns null for a null view, a drawable that is not an AsyncDrawable, or a task that
         * has been collected.
         */
        public static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView)
        {
            if(imageView != null)
            {
                final Drawable drawable = imageView.getDrawable();

                if (drawable instanceof AsyncDrawable)
                {
                    final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                    return asyncDrawable.getBitmapWorkerTask();
                }
            }

            return null;
        }

        /**
         * Returns true when a new load should start: there is no task on the view, or its task is
         * for another path and has just been cancelled. Returns false when the same path is
         * already loading, so the caller skips a duplicate load.
         */
        public static boolean cancelPotentialWork(String data, ImageView imageView) throws NullPointerException
        {
            final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

            if(bitmapWorkerTask != null)
            {
                final String bitmapData = bitmapWorkerTask.data;

                // cancel(true) may interrupt the background decode.
                if(bitmapData.length() == 0 || !bitmapData.equals(data)) bitmapWorkerTask.cancel(true);
                else return false;
            }

            return true;
        }

        public static void loadBitmap(Context context, String imageName, ImageView imageView, Bitmap noImage, int reqWidth, int reqHeight) throws NullPointerException
        {
            if(cancelPotentialWork(imageName, imageView))
            {
                final BitmapWorkerTask task = new BitmapWorkerTask(context, imageView);
                // Set before execute too, so a load that comes before doInBackground can compare
                // paths in cancelPotentialWork.
                task.data = imageName;
                // The placeholder is set on the view before execute, so later calls to
                // getBitmapWorkerTask find this task even before it finishes.
                final AsyncDrawable asyncDrawable = new AsyncDrawable(context.getResources(), noImage, task);

                imageView.setImageDrawable(asyncDrawable);

                task.setImageSize(reqWidth, reqHeight);

                // AsyncTask.execute must be called on the UI thread and may be called only once
                // per task.
                task.execute(imageName);
            }

        }
    }

    public static Cursor searchInQuestions(String searchText, SQLiteDatabase db)
    {
        // An empty query returns null instead of a cursor, so callers must check for null.
        if(searchText.length() == 0) return  null;
        else searchText = searchText.toUpperCase();

        ArrayList<Long> questionIDs = new ArrayList<>();

        // Scans the whole table in Java: both texts are uppercased and matched as substrings, so
        // searching "abc" matches a question "xABCy".
        Cursor cursorQuestion = db.query("QUESTIONS", null, null, null, null, null, null);
        if(cursorQuestion.moveToFirst())
        {
            do
            {
                String line = cursorQuestion.getString(cursorQuestion.getColumnIndex("question"));
                line = line.toUpperCase();

                if(line.contains(searchText))
                    questionIDs.add(cursorQuestion.getLong(cursorQuestion.getColumnIndex("_id")));

            } while (cursorQuestion.moveToNext());
        }
        cursorQuestion.close();

        StringBuilder sb = new StringBuilder();

        // With no matches the condition selects _id -1, which keeps the return a cursor instead of
        // null.
        if(questionIDs.size() == 0) { sb.append("_id= -1"); }
        else
        {
            for (int i = 0; i < questionIDs.size(); i++)
            {
                sb.append("_id=" + String.valueOf(questionIDs.get(i)));

                // Joins ids with OR except after the last one; ids [3, 9] give "_id=3 OR _id=9".
                boolean useOR = ((questionIDs.size() > 1) & (i != questionIDs.size() - 1));

                if (useOR) sb.append(" OR ");
            }
        }

        String curColumns[] = {"question", "_id"};
        String condition = sb.toString();
        // The returned cursor is open, has only the question and _id columns and uses no explicit
        // ordering.
        return db.query("QUESTIONS", curColumns, condition, null, null, null, null);
    }

    public static Cursor searchInAnswers(String searchText, SQLiteDatabase db)
    {
        if(searchText.length() == 0) return  null;
        else searchText = searchText.toUpperCase();

        ArrayList<Long> questionIDs = new ArrayList<>();

        Cursor cursorAnswer = db.query("ANSWERS", null, null, null, null, null, null);
        if(cursorAnswer.moveToFirst())
        {
            do
            {
                // Matching answers are mapped to their question_id, so the result lists questions,
                // not answers.
                String line = cursorAnswer.getString(cursorAnswer.getColumnIndex("answer"));
                line = line.toUpperCase();

                if(line.contains(searchText))
                {
                    Long qId = cursorAnswer.getLong(cursorAnswer.getColumnIndex("question_id"));

                    // Skips duplicates, so a question with two matching answers appears once; Long
                    // values are compared by equals, not by reference.
                    if(!questionIDs.contains(qId))
                    {
                        questionIDs.add(qId);
                    }
                }

            } while (cursorAnswer.moveToNext());
        }
        cursorAnswer.close();

        StringBuilder sb = new StringBuilder();

        if(questionIDs.size() == 0) { sb.append("_id= -1"); }
        else
        {
            for (int i = 0; i < questionIDs.size(); i++)
            {
                sb.append("_id=" + String.valueOf(questionIDs.get(i)));

                boolean useOR = ((questionIDs.size() > 1) & (i != questionIDs.size() - 1));

                if (useOR) sb.append(" OR ");
            }
        }

        String curColumns[] = {"question", "_id"};
        String condition = sb.toString();
        // Queries QUESTIONS with the collected question ids, giving the same columns as
        // searchInQuestions.
        return db.query("QUESTIONS", curColumns, condition, null, null, null, null);
    }

    public static Cursor searchInQuestionsAndInAnswers(String searchText, SQLiteDatabase db)
    {
        if(searchText.length() == 0) return  null;
        else searchText = searchText.toUpperCase();

        ArrayList<Long> questionIDs = new ArrayList<>();

        // Question text is scanned first without a duplicate check, since each row has its own
        // _id.
        Cursor cursorQuestion = db.query("QUESTIONS", null, null, null, null, null, null);
        if(cursorQuestion.moveToFirst())
        {
            do
            {
                String line = cursorQuestion.getString(cursorQuestion.getColumnIndex("question"));
                line = line.toUpperCase();

                if(line.contains(searchText))
                    questionIDs.add(cursorQuestion.getLong(cursorQuestion.getColumnIndex("_id")));

            } while (cursorQuestion.moveToNext());
        }
        cursorQuestion.close();

        Cursor cursorAnswer = db.query("ANSWERS", null, null, null, null, null, null);
        if(cursorAnswer.moveToFirst())
        {
            do
            {
                String line = cursorAnswer.getString(cursorAnswer.getColumnIndex("answer"));
                line = line.toUpperCase();

                if(line.contains(searchText))
                {
                    Long qId = cursorAnswer.getLong(cursorAnswer.getColumnIndex("question_id"));

                    // Questions already found by their own text are not added again when one of
                    // their answers also matches.
                    if(!questionIDs.contains(qId))
                        questionIDs.add(qId);
                }

            } while (cursorAnswer.moveToNext());
        }
        cursorAnswer.close();

        StringBuilder sb = new StringBuilder();

        if(questionIDs.size() == 0) { sb.append("_id= -1"); }
        else
        {
            for (int i = 0; i < questionIDs.size(); i++)
            {
                sb.append("_id=" + String.valueOf(questionIDs.get(i)));

                boolean useOR = ((questionIDs.size() > 1) & (i != questionIDs.size() - 1));

                if (useOR) sb.append(" OR ");
            }
        }

        String curColumns[] = {"question", "_id"};
        String condition = sb.toString();
        // Same condition building and return shape as the other two searches, so callers can
        // handle all three modes alike.
        return db.query("QUESTIONS", curColumns, condition, null, null, null, null);
    }
}
