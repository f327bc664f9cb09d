/*
 * Holds the table and column names that DBHelper's schema statements are built from, so each name
 * is written once. Every table class implements BaseColumns and so carries the _id key, and the
 * other tables link rows by integer id columns: themes to subjects, questions to themes, and
 * answers and images to questions.
 */
package ru.miterix.quickanswers.database;

import android.provider.BaseColumns;

/**
 * Description of database
 */
public class DBContract {
    public DBContract() {}

    /**
     * BaseColumns supplies _ID, the "_id" column that DBHelper makes INTEGER PRIMARY KEY.
     */
    public static abstract class TSubjects implements BaseColumns{
        public static final String TABLE_NAME = "SUBJECTS";
        public static final String COLUMN_SUBJECT = "subject";
        //_id is inherited
    }

    public static abstract class TThemes implements BaseColumns{
        public static final String TABLE_NAME = "THEMES";
        public static final String COLUMN_THEME = "theme";
        /**
         * Holds a SUBJECTS _id, and the schema declares no foreign key, so these links are not
         * checked by SQLite.
         */
        public static final String COLUMN_SUBJECT_ID = "subject_id";
        //_id is inherited
    }

    public static abstract class TQuestions implements BaseColumns{
        public static final String TABLE_NAME = "QUESTIONS";
        public static final String COLUMN_THEME_ID = "theme_id";
        public static final String COLUMN_QUESTION = "question";
        //_id is inherited
    }

    public static abstract class TAnswers implements BaseColumns{
        public static final String TABLE_NAME = "ANSWERS";
        public static final String COLUMN_QUESTION_ID = "question_id";
        public static final String COLUMN_ANSWER = "answer";
        //_id is inherited
    }

    public static abstract class TImages implements BaseColumns{
        public static final String TABLE_NAME = "IMAGES";
        public static final String COLUMN_PATH = "path";
        public static final String COLUMN_DESCRIPTION = "description";
        public static final String COLUMN_QUESTION_ID = "question_id";
        //_id is inherited
    }

}
