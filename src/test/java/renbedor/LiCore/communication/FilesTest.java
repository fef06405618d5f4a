package renbedor.LiCore.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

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

@RunWith(RobolectricTestRunner.class)
public class FilesTest extends SdkTestBase {

	enum Photo implements LiField {
		PhotoID, PhotoTitle, PhotoImage
	}

	static class Result implements LiRequestConst.RequestCallback {
		LiRequestConst.LiObjResponse action;
		LiErrorHandler error;

		public void onCompleteGet(String className, Cursor cursor) {
		}

		public void LiException(String className, LiErrorHandler ex) {
			error = ex;
		}

		public void onCompleteAction(String className, LiRequestConst.LiObjResponse response) {
			action = response;
		}
	}

	private String photoId;
	private File file;

	@Before
	public void aPhoto() throws Exception {
		LiCoreDBBuilder.appClasses.clear();
		LiDbObject photo = new LiDbObject();
		photo.put("LiClassName", "Photo");
		photo.put(Photo.PhotoID, LiCoreDBmanager.PRIMARY_KEY, -1);
		photo.put(Photo.PhotoTitle, LiCoreDBmanager.TEXT, "");
		photo.put(Photo.PhotoImage, LiCoreDBmanager.TEXT, "");
		LiCoreDBBuilder.appClasses.add(photo);
		assertNull(init());
		LiObjRequest add = new LiObjRequest();
		add.setClassName("Photo");
		add.setAction(LiRequestConst.RequestAction.ADD_ACTION);
		add.addParametersArrayValue(Photo.PhotoTitle, "sunset");
		photoId = add.startSync().newObjID;
		file = File.createTempFile("sunset", ".jpg");
		Files.write(file.toPath(), "not really a jpeg".getBytes("UTF-8"));
	}

	private Result upload(String path) throws Exception {
		LiObjRequest upload = new LiObjRequest();
		upload.setClassName("Photo");
		upload.setAction(LiRequestConst.RequestAction.UPLOAD_FILE);
		upload.setRecordID(photoId);
		upload.setFilePath(path);
		upload.setFileFieldName(Photo.PhotoImage);
		Result result = new Result();
		upload.setCallback(result);
		upload.startASync();
		await(() -> result.action != null || result.error != null);
		return result;
	}

	@Test
	public void aFileUploadedIsStoredAndItsUrlSavedInTheField() throws Exception {
		Result result = upload(file.getPath());
		assertNull(result.error);
		await(() -> !server.records("Photo").get(photoId).optString("PhotoImage").isEmpty());
		String url = server.records("Photo").get(photoId).getString("PhotoImage");
		assertTrue(url, url.startsWith("https://s3.amazonaws.com/appsmaterials/" + com.renbedor.RenbedorManager.LiConfig.getApplicationId().toUpperCase() + "/"));
		assertEquals("not really a jpeg", new String(server.files.get(url.substring("https://s3.amazonaws.com/".length())), "UTF-8"));
	}

	@Test
	public void aFileUploadedOfflineIsSentWhenTheConnectionReturns() throws Exception {
		android.content.Intent lost = new android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
		lost.putExtra(android.net.ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
		activity.sendBroadcast(lost);
		await(() -> true);
		Result result = upload(file.getPath());
		assertEquals(LiErrorHandler.RenbedorResponse.COMMUNICATION_ERROR, result.error.getErrorType());
		assertTrue(server.files.isEmpty());

		activity.sendBroadcast(new android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
		await(() -> !server.records("Photo").get(photoId).optString("PhotoImage").isEmpty());
		String url = server.records("Photo").get(photoId).getString("PhotoImage");
		assertEquals("not really a jpeg", new String(server.files.get(url.substring("https://s3.amazonaws.com/".length())), "UTF-8"));
	}

	@Test
	public void aFileThatDoesNotExistIsNotUploaded() throws Exception {
		Result result = upload(file.getPath() + ".gone");
		assertEquals(LiErrorHandler.RenbedorResponse.COMMUNICATION_ERROR, result.error.getErrorType());
		assertTrue(server.files.isEmpty());
		assertEquals("", server.records("Photo").get(photoId).optString("PhotoImage"));
	}

	/** What a cache read gives its callback. */
	static class Read implements LiCallback.LiCallbackGetCachedFile {
		Object got;

		public void onSuccessfull(java.io.InputStream stream) {
			try {
				got = new String(stream.readAllBytes(), "ISO-8859-1");
			} catch (java.io.IOException e) {
				got = e;
			}
		}

		public void onSuccessfullBitmap(android.graphics.Bitmap bitmap) {
			got = bitmap;
		}

		public void onFailure(LiErrorHandler e) {
			got = e;
		}
	}

	@Test
	public void aServedImageIsDownloadedOnceThenReadFromMemoryOrDisk() throws Exception {
		String url = "https://s3.amazonaws.com/appsmaterials/" + com.renbedor.RenbedorManager.LiConfig.getApplicationId() + "/Promotion/B/en/welcome.png";
		for (int i = 0; i < 2; i++) {
			Read read = new Read();
			renbedor.LiCore.LiFileCacher.GetBitmapFromCache(url, true, read);
			assertTrue(read.got instanceof android.graphics.Bitmap);
		}
		renbedor.LiCore.LiFileCacher.ClearMemory();
		Read file = new Read();
		renbedor.LiCore.LiFileCacher.GetFileFromCache(url, file);
		assertEquals(new String(Files.readAllBytes(new File("stubs/standin/welcome.png").toPath()), "ISO-8859-1"), file.got);
		assertEquals(1, server.downloads);

		assertTrue(renbedor.LiCore.LiFileCacher.DeleteFile(url));
		assertNull(renbedor.LiCore.LiFileCacher.GetBitmapFromCache(url, 1));
		renbedor.LiCore.LiFileCacher.GetBitmapFromCache(url, new Read());
		renbedor.LiCore.LiFileCacher.DeleteAllFiles();
		assertNull(renbedor.LiCore.LiFileCacher.GetBitmapFromCache(url, 1));
		assertEquals(2, server.downloads);
	}
}
