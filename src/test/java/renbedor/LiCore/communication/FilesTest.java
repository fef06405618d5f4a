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

/**
 * Robolectric supplies the Android classes; server, init, await and connectivity are inherited
 * from SdkTestBase.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesTest extends SdkTestBase {

	/**
	 * The tests read server records by these names, for example optString("PhotoImage"), so the
	 * constants must match the column keys.
	 */
	enum Photo implements LiField {
		PhotoID, PhotoTitle, PhotoImage, PhotoCover
	}

	/**
	 * This records whichever callback arrives, so await can stop on success or on failure; the get
	 * callback is ignored.
	 */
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
		// Clearing first keeps classes registered by earlier tests out of the schema that init
		// builds.
		LiCoreDBBuilder.appClasses.clear();
		LiDbObject photo = new LiDbObject();
		photo.put("LiClassName", "Photo");
		photo.put(Photo.PhotoID, LiCoreDBmanager.PRIMARY_KEY, -1);
		photo.put(Photo.PhotoTitle, LiCoreDBmanager.TEXT, "");
		photo.put(Photo.PhotoImage, LiCoreDBmanager.TEXT, "");
		photo.put(Photo.PhotoCover, LiCoreDBmanager.TEXT, "");
		LiCoreDBBuilder.appClasses.add(photo);
		// init runs after Photo is registered, so its table exists before the record is added.
		assertNull(init());
		LiObjRequest add = new LiObjRequest();
		add.setClassName("Photo");
		add.setAction(LiRequestConst.RequestAction.ADD_ACTION);
		add.addParametersArrayValue(Photo.PhotoTitle, "sunset");
		// startSync blocks, so photoId already holds the server's id before any upload targets it.
		photoId = add.startSync().newObjID;
		file = File.createTempFile("sunset", ".jpg");
		// The content is plain text; the tests compare it byte for byte as UTF-8 and never decode
		// it as an image.
		Files.write(file.toPath(), "not really a jpeg".getBytes("UTF-8"));
	}

	private Result upload(String path) throws Exception {
		return upload(photoId, Photo.PhotoImage, path);
	}

	private Result upload(String id, Photo field, String path) throws Exception {
		LiObjRequest upload = new LiObjRequest();
		upload.setClassName("Photo");
		upload.setAction(LiRequestConst.RequestAction.UPLOAD_FILE);
		upload.setRecordID(id);
		upload.setFilePath(path);
		upload.setFileFieldName(field);
		Result result = new Result();
		upload.setCallback(result);
		upload.startASync();
		// startASync returns at once, and waiting on either field means a failed upload returns
		// instead of hanging.
		await(() -> result.action != null || result.error != null);
		return result;
	}

	@Test
	public void aFileUploadedIsStoredAndItsUrlSavedInTheField() throws Exception {
		Result result = upload(file.getPath());
		assertNull(result.error);
		// The URL reaches the record after the upload callback, so the test waits for it before
		// reading.
		await(() -> !server.records("Photo").get(photoId).optString("PhotoImage").isEmpty());
		String url = server.records("Photo").get(photoId).getString("PhotoImage");
		assertTrue(url, url.startsWith("https://s3.amazonaws.com/appsmaterials/" + com.renbedor.RenbedorManager.LiConfig.getApplicationId().toUpperCase() + "/"));
		// Server files are keyed by the URL with the host prefix stripped.
		assertEquals("not really a jpeg", new String(server.files.get(url.substring("https://s3.amazonaws.com/".length())), "UTF-8"));
	}

	@Test
	public void aFileUploadedWithKeysS3NoLongerKnowsGetsNewKeysAndGoes() throws Exception {
		assertNull(upload(file.getPath()).error);
		// With its keys cleared, the server no longer accepts the client's keys, so the second
		// upload passes only if the client fetches new ones.
		server.awsKeys.clear();
		assertNull(upload(file.getPath()).error);
		assertEquals(2, server.files.size());
	}

	/** The content of the file whose URL a record's field holds at the server. */
	private String uploaded(String id, Photo field) throws Exception {
		String url = server.records("Photo").get(id).optString(field.toString());
		// An empty field means no file was uploaded into it, and this gives null for that case.
		return url.isEmpty() ? null : new String(server.files.get(url.substring("https://s3.amazonaws.com/".length())), "UTF-8");
	}

	@Test
	public void filesUploadedOfflineAreSentEachIntoItsRecordWhenTheConnectionReturns() throws Exception {
		LiObjRequest add = new LiObjRequest();
		add.setClassName("Photo");
		add.setAction(LiRequestConst.RequestAction.ADD_ACTION);
		add.addParametersArrayValue(Photo.PhotoTitle, "dawn");
		String dawnId = add.startSync().newObjID;
		File dawn = File.createTempFile("dawn", ".jpg"), gone = File.createTempFile("gone", ".jpg");
		Files.write(dawn.toPath(), "dawn".getBytes("UTF-8"));

		// While offline, each upload is queued and reports COMMUNICATION_ERROR, and nothing
		// reaches the server.
		connectivity(false);
		// a queued file that is gone by the time the connection returns doesn't stop the others
		upload(gone.getPath());
		// The file is deleted after it is queued, so its path no longer exists when the queue is
		// replayed.
		gone.delete();
		Result result = upload(file.getPath());
		assertEquals(LiErrorHandler.RenbedorResponse.COMMUNICATION_ERROR, result.error.getErrorType());
		upload(dawnId, Photo.PhotoCover, dawn.getPath());
		assertTrue(server.files.isEmpty());

		connectivity(true);
		// Two files arrive, not three, because the deleted one is skipped.
		await(() -> server.files.size() == 2);
		await(() -> server.records("Photo").get(dawnId).has("PhotoCover"));
		assertEquals("not really a jpeg", uploaded(photoId, Photo.PhotoImage));
		assertEquals("dawn", uploaded(dawnId, Photo.PhotoCover));
		// dawn's file must land only in PhotoCover, not in the field the other uploads used.
		assertNull(uploaded(dawnId, Photo.PhotoImage));
	}

	@Test
	public void aFileThatDoesNotExistIsNotUploaded() throws Exception {
		// A missing file fails with the same error type as an offline upload and leaves the field
		// empty.
		Result result = upload(file.getPath() + ".gone");
		assertEquals(LiErrorHandler.RenbedorResponse.COMMUNICATION_ERROR, result.error.getErrorType());
		assertTrue(server.files.isEmpty());
		assertEquals("", server.records("Photo").get(photoId).optString("PhotoImage"));
	}

	/** What a cache read gives its callback. */
	static class Read implements LiCallback.LiCallbackGetCachedFile {
		/**
		 * This holds a String, a Bitmap or an error, whichever callback ran last.
		 */
		Object got;

		public void onSuccessfull(java.io.InputStream stream) {
			try {
				// ISO-8859-1 maps each byte to one char, so binary content survives the comparison
				// with the file read the same way.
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
		// The second pass must come from the cache; the single download asserted below shows that
		// it did.
		for (int i = 0; i < 2; i++) {
			Read read = new Read();
			renbedor.LiCore.LiFileCacher.GetBitmapFromCache(url, true, read);
			assertTrue(read.got instanceof android.graphics.Bitmap);
		}
		// Clearing memory forces the stream read to come from disk.
		renbedor.LiCore.LiFileCacher.ClearMemory();
		Read file = new Read();
		renbedor.LiCore.LiFileCacher.GetFileFromCache(url, file);
		assertEquals(new String(Files.readAllBytes(new File("stubs/standin/welcome.png").toPath()), "ISO-8859-1"), file.got);
		// Three reads have caused only one download.
		assertEquals(1, server.downloads);

		assertTrue(renbedor.LiCore.LiFileCacher.DeleteFile(url));
		assertNull(renbedor.LiCore.LiFileCacher.GetBitmapFromCache(url, 1));
		// After DeleteFile, the synchronous read finds nothing and this async read downloads
		// again, which is the second download.
		renbedor.LiCore.LiFileCacher.GetBitmapFromCache(url, new Read());
		renbedor.LiCore.LiFileCacher.DeleteAllFiles();
		assertNull(renbedor.LiCore.LiFileCacher.GetBitmapFromCache(url, 1));
		assertEquals(2, server.downloads);
	}

	@Test
	public void aFileTheServerDoesNotHaveReachesTheFailureCallbackAndLeavesNoFile() throws Exception {
		String url = "https://s3.amazonaws.com/appsmaterials/none.png";
		Read bitmap = new Read(), stream = new Read();
		renbedor.LiCore.LiFileCacher.GetBitmapFromCache(url, true, bitmap);
		renbedor.LiCore.LiFileCacher.GetFileFromCache(url, stream);
		assertTrue(bitmap.got instanceof LiErrorHandler);
		assertTrue(stream.got instanceof LiErrorHandler);
		String[] cached = new File(activity.getFilesDir(), com.renbedor.RenbedorManager.LiConfig.getApplicationId()).list();
		// list() gives null when the folder was never created; both that case and an empty folder
		// count as no file.
		assertEquals(0, cached == null ? 0 : cached.length);
	}
}
