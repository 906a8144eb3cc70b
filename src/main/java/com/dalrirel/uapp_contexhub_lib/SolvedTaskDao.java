/*
 * ORMLite table row recording which solved task ids have already been shown, with static helpers
 * that read and write it through the DatabaseHelper's dao. saveSolvedTaskId stores the id as a
 * string together with its creation time in epoch milliseconds. hasShowCompleted reports whether
 * any row matches an id.
 */
package com.dalrirel.uapp_contexhub_lib;

import android.text.format.Time;

import com.dalrirel.utils.Log;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

public class SolvedTaskDao {

	private static final String TAG = "SolvedTaskDao";

	/**
	 * The database generates this key, so new rows leave it unset.
	 */
	@DatabaseField(generatedId = true)
	private long id;

	@DatabaseField(defaultValue = "")
	private String solvedTaskId;

	@DatabaseField(defaultValue = "")
	private String createAt;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getCreateAt() {
		return createAt;
	}

	public void setCreateAt(String createAt) {
		this.createAt = createAt;
	}

	public String getSolvedTaskId() {
		return solvedTaskId;
	}

	public void setSolvedTaskId(String solvedTaskId) {
		this.solvedTaskId = solvedTaskId;
	}

	public static boolean hasShowCompleted(int solvedTaskId) {
		boolean hasShowComplete = false;
		try {
			Log.d(TAG, " hasShowCompleted " + solvedTaskId);
			Dao<SolvedTaskDao, Integer> dao = DatabaseHelper.getInstance()
					.getSolvedTaskDao();
			QueryBuilder<SolvedTaskDao, Integer> builder = dao.queryBuilder();
			Where<SolvedTaskDao, Integer> where = builder.where();
			where.eq("solvedTaskId", solvedTaskId);

			List<SolvedTaskDao> list = builder.query();
            Log.d(TAG," hasShowComplete "+list);
			// Any matching row counts, so duplicate rows for one id still give true.
			if(list.size()>0){
				hasShowComplete = true;
			}
		} catch (Exception e) {
			// Any exception is swallowed, and the method then returns false, which reads as not
			// yet shown.
			e.printStackTrace();
		}
		return hasShowComplete;
	}

    public static void saveSolvedTaskId(int solvedTaskId) {
        try {
            Log.d(TAG," saveSolvedTaskId "+solvedTaskId);
            Dao<SolvedTaskDao, Integer> dao = DatabaseHelper.getInstance().getSolvedTaskDao();
            SolvedTaskDao solvedTask = new SolvedTaskDao();
            Time time = new Time();
            time.setToNow();
            // Local time in epoch milliseconds, stored as a decimal string.
            solvedTask.setCreateAt("" + time.toMillis(false));
            solvedTask.setSolvedTaskId(String.valueOf(solvedTaskId));
            dao.createIfNotExists(solvedTask);
        } catch (SQLException e) {
            // Only SQLException is caught here; if the write fails, nothing is stored and the
            // caller is not told.
            e.printStackTrace();
        }
    }
}
