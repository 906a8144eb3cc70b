/*
 * ORMLite helper for the cache database that holds the EventDao and SolvedTaskDao tables.
 * init(context) creates the single instance, and getInstance reads it, logging and returning null
 * until init has run. The DAO getters create each DAO on first use and cache it in a field until
 * close clears the event references.
 */
package com.dalrirel.uapp_contexhub_lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dalrirel.utils.Log;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * database helper class
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    public static final String TAG = "DatabaseHelper";

    public static final String DATABASE_NAME = "UappCacheDatabase.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which drops
     * and recreates both tables, so all cached rows are lost.
     */
    public static final int DATABASE_VERSION = 7;

    private static DatabaseHelper databaseHelper = null;
    private Dao<EventDao, Integer> eventDao = null;
    private Dao<SolvedTaskDao, Integer> solvedTaskDao = null;
    private RuntimeExceptionDao<EventDao, Integer> eventRuntimeDao = null;

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static void init(Context context) {
        // Each call creates a new helper and replaces the stored one, and it must run before
        // getInstance.
        databaseHelper = new DatabaseHelper(context);
    }

    public static DatabaseHelper getInstance() {
        if (databaseHelper == null) {
            Log.e(TAG, "DatabaseHelper need init first");
            return null;
        }

        return databaseHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            Log.i(TAG, "onCreate");
            TableUtils.createTable(connectionSource, EventDao.class);
            TableUtils.createTable(connectionSource,SolvedTaskDao.class);
        } catch (SQLException e) {
            Log.e(TAG, "Can't create database ");
            // Rethrown unchecked because the onCreate signature cannot throw SQLException, so a
            // failed table creation makes opening the database fail.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            Log.i(DatabaseHelper.class.getName(), "onUpgrade");
            // The true flag ignores errors, so a table missing from the old schema does not stop
            // the upgrade.
            TableUtils.dropTable(connectionSource, EventDao.class, true);
            TableUtils.dropTable(connectionSource, SolvedTaskDao.class, true);

            onCreate(sqLiteDatabase, connectionSource);

        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getName(), "Can't drop databases");
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the Database Access Object (DAO) for our event class. It will
     * create it or just give the cached value.
     *
     * @return EventDao
     * @throws SQLException
     */
    public Dao<EventDao, Integer> getEventDao() throws SQLException {
        try {
            // A failed lookup is only printed and not rethrown, so the method returns null if the
            // DAO was never created.
            if (eventDao == null) {
                eventDao = getDao(EventDao.class);
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        return eventDao;
    }

    public Dao<SolvedTaskDao, Integer> getSolvedTaskDao() throws SQLException {
        try {
            if (solvedTaskDao == null) {
                solvedTaskDao = getDao(SolvedTaskDao.class);
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return solvedTaskDao;
    }

    /**
     * Close the database connections and clear the cached event DAO.
     */
    @Override
    public void close() {
        super.close();
        eventDao = null;
        eventRuntimeDao = null;
    }
}
