package renbedor.LiCore.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.database.Cursor;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiField;
import renbedor.LiCore.SdkTestBase;
import renbedor.LiCore.sqlDB.database.LiCoreDBBuilder;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiCore.sqlDB.database.LiDbObject;
import renbedor.LiJson.LiJSONObject;

@RunWith(RobolectricTestRunner.class)
public class DataObjectsTest extends SdkTestBase {

	enum Score implements LiField {
		ScoreID, ScoreName, ScoreValue
	}

	/** What an app's callback hears. */
	static class Result implements LiRequestConst.RequestCallback {
		LiRequestConst.LiObjResponse action;
		Cursor cursor;
		LiErrorHandler error;

		public void onCompleteGet(String className, Cursor response) {
			cursor = response;
		}

		public void LiException(String className, LiErrorHandler ex) {
			error = ex;
		}

		public void onCompleteAction(String className, LiRequestConst.LiObjResponse response) {
			action = response;
		}

		boolean done() {
			return action != null || cursor != null || error != null;
		}
	}

	@Before
	public void scoreTable() throws Exception {
		LiCoreDBBuilder.appClasses.clear();
		LiDbObject score = new LiDbObject();
		score.put("LiClassName", "Score");
		score.put(Score.ScoreID, LiCoreDBmanager.PRIMARY_KEY, -1);
		score.put(Score.ScoreName, LiCoreDBmanager.TEXT, "");
		score.put(Score.ScoreValue, LiCoreDBmanager.INTEGER, 0);
		LiCoreDBBuilder.appClasses.add(score);
		assertNull(init());
	}

	private Result write(LiRequestConst.RequestAction action, String id, Object... fields) throws Exception {
		LiObjRequest request = new LiObjRequest();
		request.setClassName("Score");
		request.setAction(action);
		if (id != null)
			request.setRecordID(id);
		for (int i = 0; i < fields.length; i += 2)
			request.addParametersArrayValue((LiField) fields[i], fields[i + 1]);
		Result result = new Result();
		request.setCallback(result);
		request.startASync();
		await(result::done);
		return result;
	}

	private int localCount(String where, String... args) {
		Cursor c = LiObjRequest.GetRawSQL("SELECT * FROM tbl_Score WHERE ScoreAC=1 AND " + where, args);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void addUpdateAndDeleteReachTheServerAndTheLocalTable() throws Exception {
		Result added = write(LiRequestConst.RequestAction.ADD_ACTION, null, Score.ScoreName, "ann", Score.ScoreValue, 5);
		assertNull(added.error);
		String id = added.action.newObjID;
		assertEquals("ann", server.records("Score").get(id).getString("ScoreName"));
		assertEquals(1, localCount("ScoreID=?", id));

		LiObjRequest update = new LiObjRequest();
		update.setClassName("Score");
		update.setAction(LiRequestConst.RequestAction.UPDATE_ACTION);
		update.setRecordID(id);
		update.setIncrementedFields(new LiJSONObject().put("ScoreValue", 2));
		Result result = new Result();
		update.setCallback(result);
		update.startASync();
		await(result::done);
		assertNull(result.error);
		assertEquals(7, server.records("Score").get(id).getInt("ScoreValue"));

		LiObjRequest delete = new LiObjRequest();
		delete.setClassName("Score");
		delete.setAction(LiRequestConst.RequestAction.DELETE_ACTION);
		delete.setRecordID(id);
		delete.startSync();
		assertFalse(server.records("Score").containsKey(id));
		assertEquals(0, localCount("ScoreID=?", id));
	}
}
