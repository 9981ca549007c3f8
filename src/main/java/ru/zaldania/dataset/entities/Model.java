/*
 * Base for the entities: wraps ORMLite's BaseDaoEnabled create and update so that SQL errors are
 * printed instead of thrown, and adds background variants whose results no one receives. Each
 * subclass must set its Dao before any of these run.
 */
package ru.zaldania.dataset.entities;

import android.os.AsyncTask;

import com.j256.ormlite.misc.BaseDaoEnabled;

import java.sql.SQLException;

public class Model extends BaseDaoEnabled {
	private static final String TAG = "MODEL";

	public void createAsync(){
		new AsyncTask(){
			@Override
			protected Object doInBackground(Object[] objects) {
				Integer result = null;
				try {
					// Model.super calls BaseDaoEnabled.create directly and skips the catching
					// override below; the row count is discarded.
					result = Model.super.create();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				return result;
			}
		}.execute();
	}

	@Override
	public int create() {
		// A failure returns 0, the same as no row written, so callers cannot tell the two apart.
		int result = 0;
		try {
			result = super.create();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	public void updateAsync(){
		new AsyncTask(){
			@Override
			protected Object doInBackground(Object[] objects) {
				Integer result = null;
				try {
					result = Model.super.update();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				return result;
			}
		}.execute();
	}

	@Override
	public int update() {
		int result = 0;
		try {
			result = super.update();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}
}
