/*
 * Exposes one SQLite table of order records to other components through content URIs under the
 * provider's authority. onCreate opens a writable database through the nested helper, which
 * creates the table on first use and drops and recreates it when the stored version differs. That
 * single db handle then serves insert, query, update and delete. The static UriMatcher sorts each
 * URI into the whole table or a single row picked by order_id. Each write notifies observers of
 * its URI, so cursors registered in query can refresh.
 */
package kg.onlinetaxi.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class StudentsProvider extends ContentProvider {
    /**
     * CONTENT_URI and both matcher entries are built from this authority, so a URI under any other
     * authority matches nothing.
     */
    public static final String PROVIDER_NAME = "kg.onlinetaxi.ultraosh.db.StudentsProvider";
    static final String URL = "content://" + PROVIDER_NAME + "/students";
    public static final Uri CONTENT_URI = Uri.parse(URL);

    public static final String _ID = "_id";
    public static final String ORDER_ID = "order_id";

    public static final String TELEPHONE = "telephone";
    public static final String ADDRESS = "address";
    public static final String LONGITUDE = "longitude";
    public static final String LATITUDE = "latitude";
    public static final String USER_TYPE = "user_type";
    public static final String CLIENT_ID = "client_id";
    public static final String FIXED_PRICE = "FIXED_PRICE";
    public static final String CREATED_AT = "created_at";
    public static final String ROUTE = "ROUTE";
    public static final String TARIFF_ID = "tariff_id";

    private SQLiteDatabase db;

    static final int STUDENTS = 1;
    static final int STUDENT_ID = 2;

    static final UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(PROVIDER_NAME, "students", STUDENTS);
        uriMatcher.addURI(PROVIDER_NAME, "students/#", STUDENT_ID);
    }

    static final String DATABASE_NAME = "College";
    static final String STUDENTS_TABLE_NAME = "students";
    /**
     * Raising this number makes onUpgrade run on devices holding an older version, which discards
     * every stored row.
     */
    static final int DATABASE_VERSION = 9;
    /**
     * All columns but order_id have text affinity, so values such as latitude and longitude are
     * stored and read back as strings. order_id is an integer primary key and therefore also the
     * SQLite row id.
     */
    static final String CREATE_DB_TABLE =
            " create table " + STUDENTS_TABLE_NAME +
                    "(" + ORDER_ID + " integer primary key," +
                    " " + TELEPHONE + " text," +
                    " " + ADDRESS + " text," +
                    " " + LONGITUDE + " text," +
                    " " + LATITUDE + " text," +
                    " " + USER_TYPE + " text," +
                    " tariff text," +
                    " " + CLIENT_ID + " text," +
                    " " + TARIFF_ID + " text," +
                    " " + CREATED_AT + " text," +
                    " " + ROUTE + " text," +
                    " " + FIXED_PRICE + " text)";

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_DB_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // No data is carried over: the table is dropped and rebuilt from CREATE_DB_TABLE
            // whatever the old and new version numbers are.
            db.execSQL("DROP TABLE IF EXISTS " + STUDENTS_TABLE_NAME);
            onCreate(db);
        }
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        // The database is opened here rather than on first request, so creating or upgrading the
        // table happens before any other provider method runs.
        db = dbHelper.getWritableDatabase();
        return db != null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The URI is not examined, so every insert goes to the table. Under CONFLICT_REPLACE, a
        // row whose order_id already exists is replaced by the new values instead of failing.
        long rowID = db.insertWithOnConflict(STUDENTS_TABLE_NAME, "", values, SQLiteDatabase.CONFLICT_REPLACE);
        // insertWithOnConflict returns -1 on error, so only a positive id counts as success. Since
        // order_id is the row id, values with order_id 42 give .../students/42.
        if (rowID > 0) {
            Uri _uri = ContentUris.withAppendedId(CONTENT_URI, rowID);
            getContext().getContentResolver().notifyChange(_uri, null);
            return _uri;
        }
        throw new SQLException("Failed to add a record into " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(STUDENTS_TABLE_NAME);

        switch (uriMatcher.match(uri)) {
            case STUDENT_ID:
                // Segment 1 is the numeric id: students/42 has segments "students" and "42", so
                // rows are limited to order_id=42 before the caller's selection is applied.
                qb.appendWhere(ORDER_ID + "=" + uri.getPathSegments().get(1));
                break;
            case STUDENTS:
                // No projection map, so the caller's column names are used as given.
                qb.setProjectionMap(null);
                break;
            default:
        }

        if (sortOrder == null || sortOrder == "") {
            sortOrder = null;
        }

        // No group-by or having clause is applied, and a null sortOrder leaves row order to
        // SQLite.
        Cursor c = qb.query(db, projection, selection, selectionArgs,
                null, null, sortOrder);
        // The cursor also observes descendant URIs, so a query on the table URI sees notifications
        // sent for single-row URIs such as .../students/42.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;
        switch (uriMatcher.match(uri)) {
            case STUDENTS:
                // A null selection deletes every row.
                count = db.delete(STUDENTS_TABLE_NAME, selection, selectionArgs);
                break;
            case STUDENT_ID:
                String id = uri.getPathSegments().get(1);
                // The path id and any caller selection are joined with AND: for students/42 with
                // selection "telephone=?", order 42 is deleted only if its telephone matches.
                count = db.delete(STUDENTS_TABLE_NAME, ORDER_ID + " = " + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Observers are notified even when count is zero.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {

        int count;
        switch (uriMatcher.match(uri)) {
            case STUDENTS:
                count = db.update(STUDENTS_TABLE_NAME, values, selection, selectionArgs);
                break;
            case STUDENT_ID:
                // As in delete, a row is updated only when both the path id and the caller's
                // selection hold.
                count = db.update(STUDENTS_TABLE_NAME, values, ORDER_ID + " = " + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case STUDENTS:
                // The dir type describes the set of rows behind the table URI, and the item type a
                // single row behind an id URI.
                return "vnd.android.cursor.dir/vnd.example.students";
            case STUDENT_ID:
                return "vnd.android.cursor.item/vnd.example.students";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }
}
