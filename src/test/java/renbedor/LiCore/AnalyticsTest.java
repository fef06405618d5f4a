package renbedor.LiCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.database.Cursor;

import renbedor.LiCore.communication.LiObjRequest;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest extends SdkTestBase {

	private int waiting() {
		Cursor c = LiObjRequest.GetRawSQL("SELECT * FROM tbl_AnAction WHERE AnActionUdid='0'", null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void sessionAnalyticsAreSentAndLeaveTheTableButStayQueuedWhenRefused() throws Exception {
		assertNull(init());
		server.refuse = 2;
		AnAction.AddAnalytics(1, 30L, 1);
		await(() -> waiting() == 1);
		assertEquals(0, server.analytics.size());

		server.refuse = 0;
		AnAction.SendAnalytics();
		assertEquals(1, server.analytics.size());
		assertEquals(0, waiting());
		Cursor c = LiObjRequest.GetRawSQL("SELECT * FROM tbl_AnAction", null);
		assertEquals(0, c.getCount());
		c.close();
	}
}
