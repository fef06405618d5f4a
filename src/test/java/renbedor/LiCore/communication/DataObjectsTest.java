package renbedor.LiCore.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

	/**
	 * The constant names are used as the column names of tbl_Score in the queries below.
	 */
	enum Score implements LiField {
		ScoreID, ScoreName, ScoreValue, ScorePlace
	}

	/** What an app's callback hears. */
	static class Result implements LiRequestConst.RequestCallback {
		LiRequestConst.LiObjResponse action;
		List<String> rows;
		LiErrorHandler error;

		/** The cursor is closed once the callback returns. */
		public void onCompleteGet(String className, Cursor cursor) {
			// Each row becomes the name followed by the value, for example "ann" and 5 give
			// "ann5".
			rows = new ArrayList<String>();
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
				rows.add(cursor.getString(cursor.getColumnIndex("ScoreName")) + cursor.getInt(cursor.getColumnIndex("ScoreValue")));
		}

		public void LiException(String className, LiErrorHandler ex) {
			error = ex;
		}

		public void onCompleteAction(String className, LiRequestConst.LiObjResponse response) {
			action = response;
		}

		/**
		 * done is true once any of the three callbacks has fired.
		 */
		boolean done() {
			return action != null || rows != null || error != null;
		}
	}

	@Before
	public void scoreTable() throws Exception {
		// The class list is set before init, and tbl_Score, which the counts below query, is that
		// class's table.
		LiCoreDBBuilder.appClasses.clear();
		LiDbObject score = new LiDbObject();
		score.put("LiClassName", "Score");
		score.put(Score.ScoreID, LiCoreDBmanager.PRIMARY_KEY, -1);
		score.put(Score.ScoreName, LiCoreDBmanager.TEXT, "");
		score.put(Score.ScoreValue, LiCoreDBmanager.INTEGER, 0);
		score.put(Score.ScorePlace, LiCoreDBmanager.LOCATION, "");
		LiCoreDBBuilder.appClasses.add(score);
		assertNull(init());
	}

	/**
	 * Each write reads this flag, so a test sets it before its first write.
	 */
	private boolean offlineSupport = true;

	private Result write(LiRequestConst.RequestAction action, String id, Object... fields) throws Exception {
		LiObjRequest request = new LiObjRequest();
		request.setEnableOffline(offlineSupport);
		request.setClassName("Score");
		request.setAction(action);
		if (id != null)
			request.setRecordID(id);
		// Fields come in pairs. The cast to LiLocation picks the location overload of
		// addParametersArrayValue.
		for (int i = 0; i < fields.length; i += 2)
			if (fields[i + 1] instanceof renbedor.LiCore.LiLocation)
				request.addParametersArrayValue((LiField) fields[i], (renbedor.LiCore.LiLocation) fields[i + 1]);
			else
				request.addParametersArrayValue((LiField) fields[i], fields[i + 1]);
		Result result = new Result();
		request.setCallback(result);
		request.startASync();
		await(result::done);
		return result;
	}

	private int localCount(String id) {
		// Only rows whose ScoreAC is "1" are counted.
		return count("SELECT * FROM tbl_Score WHERE ScoreAC=? AND ScoreID=?", "1", id);
	}

	private Result increment(String id, Object by) throws Exception {
		LiObjRequest update = new LiObjRequest();
		update.setClassName("Score");
		update.setAction(LiRequestConst.RequestAction.UPDATE_ACTION);
		update.setRecordID(id);
		// The step may be an Integer or a Float, for example 5 + 2 = 7, then 7 + 0.5 = 7.5.
		update.setIncrementedFields(new LiJSONObject().put("ScoreValue", by));
		Result result = new Result();
		update.setCallback(result);
		update.startASync();
		await(result::done);
		return result;
	}

	@Test
	public void addUpdateAndDeleteReachTheServerAndTheLocalTable() throws Exception {
		Result added = write(LiRequestConst.RequestAction.ADD_ACTION, null, Score.ScoreName, "ann", Score.ScoreValue, 5);
		assertNull(added.error);
		String id = added.action.newObjID;
		assertEquals("ann", server.records("Score").get(id).getString("ScoreName"));
		assertEquals(1, localCount(id));

		assertNull(increment(id, 2).error);
		assertEquals(7, server.records("Score").get(id).getInt("ScoreValue"));
		assertNull(increment(id, 0.5f).error);
		// 7.5 is exact in binary, so a delta of 0 is enough.
		assertEquals(7.5, server.records("Score").get(id).getDouble("ScoreValue"), 0);
		// a change of case alone is a change
		assertNull(write(LiRequestConst.RequestAction.UPDATE_ACTION, id, Score.ScoreName, "Ann").error);
		assertEquals("Ann", server.records("Score").get(id).getString("ScoreName"));

		LiObjRequest delete = new LiObjRequest();
		delete.setClassName("Score");
		delete.setAction(LiRequestConst.RequestAction.DELETE_ACTION);
		delete.setRecordID(id);
		// The delete is synchronous, so the asserts after it see its result at both ends.
		delete.startSync();
		assertFalse(server.records("Score").containsKey(id));
		assertEquals(0, localCount(id));
	}

	@Test
	public void anUpdateOfARecordOnlyTheServerHoldsLeavesNoRowWithoutAnId() throws Exception {
		// The record exists only at the server, with UT set to $date 1.
		server.records("Score").put("srv", new org.json.JSONObject("{ScoreName:'srv',ScoreValue:1,_id:{$oid:'srv'},UT:{$date:1}}"));
		assertNull(increment("srv", 2).error);
		assertEquals(3, server.records("Score").get("srv").getInt("ScoreValue"));
		assertNull(write(LiRequestConst.RequestAction.UPDATE_ACTION, "srv", Score.ScoreValue, 4).error);
		assertEquals(4, server.records("Score").get("srv").getInt("ScoreValue"));
		// Both updates leave one local row under the server's id. The next line checks that no row
		// was written with a null id.
		assertEquals(1, localCount("srv"));
		assertEquals(0, count("SELECT * FROM tbl_Score WHERE ScoreID IS NULL"));
	}

	@Test
	public void withoutOfflineSupportWritesGoToTheServerFirst() throws Exception {
		offlineSupport = false;
		String id = write(LiRequestConst.RequestAction.ADD_ACTION, null, Score.ScoreName, "net", Score.ScoreValue, 1).action.newObjID;
		assertEquals("net", server.records("Score").get(id).getString("ScoreName"));
		// Without offline support the local row can appear after the callback, so this waits for
		// it.
		await(() -> localCount(id) == 1);
		assertNull(write(LiRequestConst.RequestAction.UPDATE_ACTION, id, Score.ScoreValue, 6).error);
		assertEquals(6, server.records("Score").get(id).getInt("ScoreValue"));
	}

	private Result pagedQuery(LiQuery query) throws Exception {
		LiObjRequest request = new LiObjRequest();
		request.setClassName("Score");
		request.setAction(LiRequestConst.RequestAction.GET_ARRAY);
		request.setGet(LiRequestConst.QueryKind.PAGER);
		request.setQueryToRequest(query);
		Result result = new Result();
		request.setCallback(result);
		request.startASync();
		await(result::done);
		return result;
	}

	@Test
	public void aQueryAppliesTheFilterOrderAndPageAtBothEnds() throws Exception {
		for (Object[] f : new Object[][] { { "ann", 5 }, { "bob", 9 }, { "abe", 1 }, { "amy", 7 } })
			write(LiRequestConst.RequestAction.ADD_ACTION, null, Score.ScoreName, f[0], Score.ScoreValue, f[1]);
		// the server holds one record more than the client has seen
		server.records("Score").values().iterator().next().put("ScoreValue", 8);

		// Names like a% with values above 2 are ann 8 and amy 7, since abe 1 is out. In descending
		// order, page 1 of size 2 gives [ann8, amy7], taking ann's value from the server.
		LiQuery query = new LiQuery();
		query.setFilter(new LiFilters(new LiFilters(Score.ScoreName, LiFilters.Operation.LIKE, "a%"), LiFilters.Condition.AND,
				new LiFilters(Score.ScoreValue, LiFilters.Operation.GREATER_THAN, 2)));
		query.addOrderBy(Score.ScoreValue, LiRequestConst.SortType.DESCENDING);
		query.setPager(1, 2);
		Result result = pagedQuery(query);
		assertNull(result.error);
		assertEquals("[ann8, amy7]", result.rows.toString());
	}

	/** A read of the local table alone. */
	private static LiObjRequest localGet(LiQuery query) {
		LiObjRequest local = new LiObjRequest();
		local.setClassName("Score");
		local.setAction(LiRequestConst.RequestAction.GET_ARRAY);
		local.setGet(LiRequestConst.QueryKind.LOCAL);
		local.setQueryToRequest(query);
		return local;
	}

	/** Six records another device wrote: a1 to f6. */
	private void sixAtTheServer() throws Exception {
		for (int i = 1; i <= 6; i++) {
			String name = String.valueOf((char) ('a' + i - 1));
			server.records("Score").put(name, new org.json.JSONObject("{ScoreName:'" + name + "',ScoreValue:" + i + ",_id:{$oid:'" + name + "'},UT:{$date:1}}"));
		}
	}

	@Test
	public void anAscendingPageAndAListFilterReachTheServersQuery() throws Exception {
		sixAtTheServer();
		LiQuery query = new LiQuery();
		query.addOrderBy(Score.ScoreValue, LiRequestConst.SortType.ASCESNDING);
		query.setPager(1, 2);
		// With a1 to f6 ascending, page 1 of size 2 is [a1, b2].
		assertEquals("[a1, b2]", pagedQuery(query).rows.toString());

		// Value above 4 or name equal to a matches a1, e5 and f6. The first page of 2 is [a1, e5].
		query.setFilter(new LiFilters(java.util.Arrays.asList(new LiFilters(Score.ScoreValue, LiFilters.Operation.GREATER_THAN, 4),
				new LiFilters(Score.ScoreName, LiFilters.Operation.EQUAL, "a")), LiFilters.Condition.OR));
		assertEquals("[a1, e5]", pagedQuery(query).rows.toString());
	}

	@Test
	public void aSynchronousGetReturnsTheRows() throws Exception {
		sixAtTheServer();
		// a field may hold another record's id
		server.records("Score").get("a").put("ScoreName", new org.json.JSONObject().put("$oid", "u1"));
		LiObjRequest request = new LiObjRequest();
		request.setClassName("Score");
		request.setAction(LiRequestConst.RequestAction.GET_ARRAY);
		Result result = new Result();
		result.onCompleteGet("Score", request.startSync().cursor);
		assertEquals(6, result.rows.size());
		assertEquals(1, count("SELECT * FROM tbl_Score WHERE ScoreID=? AND ScoreName=?", "a", "u1"));
	}

	@Test
	public void aLongBoundAndAFilterWithoutAConditionReachBothEnds() throws Exception {
		write(LiRequestConst.RequestAction.ADD_ACTION, null, Score.ScoreName, "ann", Score.ScoreValue, 5);
		LiQuery query = new LiQuery();
		// A long bound goes through the same path as an int.
		query.setFilter(new LiFilters(Score.ScoreValue, LiFilters.Operation.GREATER_THAN, 2L));
		Result result = new Result();
		result.onCompleteGet("Score", localGet(query).doRequestLocaly().cursor);
		assertEquals("[ann5]", result.rows.toString());

		server.records("Score").put("bob", new org.json.JSONObject("{ScoreName:'bob',ScoreValue:9,_id:{$oid:'bob'},UT:{$date:1}}"));
		// NONE with a null second filter leaves only the inner filter. Of ann 5 and bob 9, only
		// bob 9 is above 6.
		query.setFilter(new LiFilters(new LiFilters(Score.ScoreValue, LiFilters.Operation.GREATER_THAN, 6), LiFilters.Condition.NONE, null));
		assertEquals("[bob9]", pagedQuery(query).rows.toString());
	}

	@Test
	public void aGeoQueryWithAFilterKeepsOnlyObjectsWithinTheRadiusAtBothEnds() throws Exception {
		// records another device wrote: the far one has the higher value, so a page of one without the radius holds it
		server.records("Score").put("near", new org.json.JSONObject("{ScoreName:'near',ScoreValue:1,ScorePlace:[34.78,32.08],_id:{$oid:'near'},UT:{$date:1}}"));
		server.records("Score").put("far", new org.json.JSONObject("{ScoreName:'far',ScoreValue:2,ScorePlace:[35.21,31.77],_id:{$oid:'far'},UT:{$date:1}}"));
		LiQuery query = new LiQuery();
		query.setFilter(new LiFilters(Score.ScoreValue, LiFilters.Operation.GREATER_THAN, 0));
		query.setGeoFilter(Score.ScorePlace, new renbedor.LiCore.LiLocation(34.79f, 32.09f), 10);
		query.addOrderBy(Score.ScoreValue, LiRequestConst.SortType.DESCENDING);
		query.setPager(1, 1);
		// Only near lies within the radius of 10. A page of one ordered by descending value is
		// therefore [near1], not [far2].
		Result result = pagedQuery(query);
		assertNull(result.error);
		assertEquals("[near1]", result.rows.toString());
	}

	@Test
	public void localReadsAnswerFromTheLocalTableOnly() throws Exception {
		String ann = write(LiRequestConst.RequestAction.ADD_ACTION, null, Score.ScoreName, "ann", Score.ScoreValue, 5).action.newObjID;
		write(LiRequestConst.RequestAction.ADD_ACTION, null, Score.ScoreName, "bob", Score.ScoreValue, 9);
		server.records("Score").get(ann).put("ScoreValue", 50);
		// The server's request count is kept here, so the check below proves the two local reads
		// sent nothing.
		int served = server.requests;

		LiQuery query = new LiQuery();
		query.setFilter(new LiFilters(Score.ScoreValue, LiFilters.Operation.LESS_THAN, 7));
		LiObjRequest local = localGet(query);
		Result result = new Result();
		result.onCompleteGet("Score", local.doRequestLocaly().cursor);
		assertEquals("[ann5]", result.rows.toString());

		Result raw = new Result();
		local.setCallback(raw);
		// The raw clause starts with WHERE and takes its own bind arguments. Of ann 5 and bob 9,
		// only bob 9 is above 6.
		local.GetWithRawQuery("Score", "WHERE ScoreValue > ?", new String[] { "6" });
		assertEquals("[bob9]", raw.rows.toString());
		assertEquals(served, server.requests);

		LiObjRequest.DeleteUnlistedIds("Score", "0", new ArrayList<String>(java.util.Arrays.asList(ann)));
		assertEquals(0, localCount(ann));
		assertEquals(1, count("SELECT * FROM tbl_Score WHERE ScoreAC=?", "1"));
	}

	@Test
	public void writesQueuedOfflineAreSentWhenTheConnectionReturns() throws Exception {
		connectivity(false);
		// While offline, the add is answered with a temp_ id and the server gets nothing.
		Result added = write(LiRequestConst.RequestAction.ADD_ACTION, null, Score.ScoreName, "off", Score.ScoreValue, 3);
		String tempId = added.action.newObjID;
		assertTrue(tempId.startsWith("temp_"));
		assertTrue(server.records("Score").isEmpty());

		connectivity(true);
		// After the connection returns, the queued add reaches the server under a server id. The
		// local row is then expected under that id, with none left under the temp_ id.
		await(() -> !server.records("Score").isEmpty());
		String id = server.records("Score").keySet().iterator().next();
		assertEquals("off", server.records("Score").get(id).getString("ScoreName"));
		await(() -> localCount(id) == 1);
		assertEquals(0, localCount(tempId));
	}

	@Test
	public void incrementsOfDifferentTypesQueuedOfflineAddUpWhenTheConnectionReturns() throws Exception {
		String id = write(LiRequestConst.RequestAction.ADD_ACTION, null, Score.ScoreName, "inc", Score.ScoreValue, 5).action.newObjID;
		connectivity(false);
		increment(id, 2);
		increment(id, 0.5f);
		connectivity(true);
		await(() -> server.records("Score").get(id).optDouble("ScoreValue") != 5);
		// The queued Integer and Float steps add up at the server: 5 + 2 + 0.5 = 7.5.
		assertEquals(7.5, server.records("Score").get(id).getDouble("ScoreValue"), 0);
	}

	@Test
	public void anObjectOfAClassWithoutALocalTableIsNotReportedAddedOffline() throws Exception {
		connectivity(false);
		LiObjRequest add = new LiObjRequest();
		add.setClassName("Untabled");
		add.setAction(LiRequestConst.RequestAction.ADD_ACTION);
		add.addParametersArrayValue(Score.ScoreName, "x");
		Result result = new Result();
		add.setCallback(result);
		add.startASync();
		await(result::done);
		// Without a local table, the failure comes back in the action response's type and not
		// through LiException.
		assertEquals(LiErrorHandler.RenbedorResponse.RESPONSE_ERROR, result.action.LiRespType);
	}

	@Test
	public void anUpdateOlderThanTheServersRecordReachesTheConflictObserver() throws Exception {
		final List<Object> conflicts = new ArrayList<Object>();
		renbedor.LiCore.Renbedor.registerActionObserver(new LiCallback.LiCallbackConflict() {
			public void onReceivedConflict(List<LiRequestConst.ActionResponse> list) {
				conflicts.addAll(list);
			}
		});
		String id = write(LiRequestConst.RequestAction.ADD_ACTION, null, Score.ScoreName, "c", Score.ScoreValue, 1).action.newObjID;
		// another device changed the record after this update was made
		server.records("Score").get(id).put("UT", new org.json.JSONObject().put("$date", System.currentTimeMillis() + 60000));
		Result result = write(LiRequestConst.RequestAction.UPDATE_ACTION, id, Score.ScoreValue, 2);
		assertEquals(LiErrorHandler.RenbedorResponse.COLLISION, result.error.getErrorType());
		assertEquals(1, conflicts.size());
		// The colliding update is not applied, so the value stays 1.
		assertEquals(1, server.records("Score").get(id).getInt("ScoreValue"));
	}

	@Test
	public void aQueuedUpdateThatCollidesOnReturnToOnlineReachesTheConflictObserver() throws Exception {
		final List<Object> conflicts = new ArrayList<Object>();
		renbedor.LiCore.Renbedor.registerActionObserver(list -> conflicts.addAll(list));
		String id = write(LiRequestConst.RequestAction.ADD_ACTION, null, Score.ScoreName, "c", Score.ScoreValue, 1).action.newObjID;
		connectivity(false);
		write(LiRequestConst.RequestAction.UPDATE_ACTION, id, Score.ScoreValue, 2);
		// The server's record becomes newer while the update waits in the queue, so the collision
		// shows only when it is sent.
		server.records("Score").get(id).put("UT", new org.json.JSONObject().put("$date", System.currentTimeMillis() + 60000));
		connectivity(true);
		await(() -> conflicts.size() == 1);
		assertEquals(1, server.records("Score").get(id).getInt("ScoreValue"));
	}

	@Test
	public void anUpdateWithoutARecordIdIsRefused() throws Exception {
		Result result = write(LiRequestConst.RequestAction.UPDATE_ACTION, null, Score.ScoreValue, 2);
		assertEquals(LiErrorHandler.RenbedorResponse.RESPONSE_ACCESS_NO_DATA, result.error.getErrorType());
		// The update is refused before any action is queued locally.
		assertEquals(0, count("SELECT * FROM tbl_DbAction"));
		assertTrue(server.records("Score").isEmpty());
	}
}
