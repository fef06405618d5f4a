package renbedor.LiCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;



@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest extends SdkTestBase {

	private int waiting() {
		// Rows whose AnActionUdid is still "0" are counted as waiting.
		return count("SELECT * FROM tbl_AnAction WHERE AnActionUdid=?", "0");
	}

	@Test
	public void sessionAnalyticsAreSentAndLeaveTheTableButStayQueuedWhenRefused() throws Exception {
		assertNull(init());
		server.refuse = 2;
		AnAction.AddAnalytics(1, 30L, 1);
		// Wait until the row is written; while refused, nothing reaches the server's analytics.
		await(() -> waiting() == 1);
		assertEquals(0, server.analytics.size());

		server.refuse = 0;
		AnAction.SendAnalytics();
		assertEquals(1, server.analytics.size());
		assertEquals(0, waiting());
		// A sent row leaves the table entirely, rather than just getting a new Udid.
		assertEquals(0, count("SELECT * FROM tbl_AnAction"));
	}

	@Test
	public void aQueuedLevelsRoundsStayItsOwnWhenAnotherLevelsNameHoldsItsName() throws Exception {
		assertNull(init());
		server.refuse = 2;
		AnAction.AddAnalytics("level10", renbedor.LiCore.promotion.sessions.LiSessionManager.LiGameResult.WIN, 1, 30, 0, 0, 0, 0);
		// Each row is awaited before the next is added, so both are queued on their own.
		await(() -> waiting() == 1);
		AnAction.AddAnalytics("level1", renbedor.LiCore.promotion.sessions.LiSessionManager.LiGameResult.WIN, 1, 20, 0, 0, 0, 0);
		await(() -> waiting() == 2);

		server.refuse = 0;
		AnAction.SendAnalytics();
		assertEquals(2, server.analytics.size());
		for (org.json.JSONObject round : server.analytics)
			assertEquals(round.toString(), 1, round.getJSONObject("AnActionParameters").getInt("CountSucceed"));
	}
}
