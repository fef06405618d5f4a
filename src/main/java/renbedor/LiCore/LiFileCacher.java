/*
 * Caches files fetched by URL in a folder named by the application id under the app's files dir,
 * alongside bundled assets in an asset folder of the same name, and keeps decoded bitmaps in an
 * LruCache sized in bytes. A singleton, created on first use, fills the set of known cached names
 * when it is built, and the static methods forward to it. Lookups check that set first, then
 * memory, then disk or assets. If the name is not there, the URL is downloaded, stored and read
 * back, and the result is reported through a LiCallbackGetCachedFile parked in a map under a
 * random id. Files on disk are named with the backslash-escaped URL, while the name set holds the
 * unescaped URL, so callers always pass the raw URL.
 */
package renbedor.LiCore;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.util.Log;

import renbedor.LiCore.LiErrorHandler.RenbedorResponse;
import renbedor.LiCore.communication.LiCallback;
import renbedor.LiCore.communication.LiCallback.LiCallbackGetCachedFile;
import renbedor.LiCore.communication.LiUtility.LiStringEscapeUtils;

import com.renbedor.RenbedorManager.LiConfig;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.http.util.ByteArrayBuffer;

public final class LiFileCacher {

    /**
     * Identifies logs
     */
    @SuppressWarnings("unused")
    private static final String       TAG           = LiFileCacher.class.getSimpleName();

    /**
     * App files dir, reassigned by initList, openFile and the delete methods; DownloadFromUrl
     * reads it without setting it, so it depends on the constructor having run initList first.
     */
    private static File                       fileWithinMyDir;

    /**
     * Singleton holder; null until the first getInstance call.
     */
    private static LiFileCacher mLiFileCacher;
    /**
     * Pending callbacks keyed by a random UUID per request; each outcome path removes the entry
     * before calling it, so a callback is taken out of the map once.
     */
    private static Map<String, LiCallback.LiCallbackGetCachedFile> CallBackMap = Collections.synchronizedMap(new HashMap<String, LiCallback.LiCallbackGetCachedFile>());
    /**
     * Names of the files known to be cached, on disk or in the assets
     */
    static Set<String>                          fileHash          = Collections.synchronizedSet(new HashSet<String>());
    
    Cursor imageURLS;
    LruCache<String, Bitmap> mMemoryCache;
    /**
     * Byte budget for mMemoryCache: 1024 * 1024 * 2 = 2,097,152 bytes.
     */
    int cacheSize = 1024 * 1024 * 2; // 2MiB

    
    /**
     * Stores a bitmap only when both arguments are non-null and the key is not already cached, so
     * an existing entry is never replaced by a newer decode.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            if (getBitmapFromMemCache(key) == null) {
                mMemoryCache.put(key, bitmap);
            }
        }
    }
    
    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    /**
     * Lazily builds the singleton; the constructor reads LiCore.cont, so that context must be set
     * before the first call.
     */
    public static LiFileCacher getInstance() {
        if (mLiFileCacher == null) {
            mLiFileCacher = new LiFileCacher();
        }
        return mLiFileCacher;
    }

    private LiFileCacher() {
        initList();
        // sizeOf counts bytes, so the 2 MiB limit holds, for example, eight 256x256 ARGB_8888
        // bitmaps (1024 row bytes * 256 rows = 262,144 bytes each) before the least recently used
        // one is evicted.
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in bytes rather than number
                // of items.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
    }

    /**
     * Download the IAP images and store them in the cache
     * 
     * @param SaveToLruCache
     */
    protected static void CahceIAP(boolean SaveToLruCache) {
        // Prefetches every IAP image URL that the datasource returns; the downloads run
        // asynchronously and this returns once they are started.
        DownloadFromCursor(LiCoreManager.datasourceReader.getIAPImageUrls(), SaveToLruCache);
    }

    /**
     * Download all of the promotion images and delete the old promotions
     * LiCoreManager.DeleteOldPromotion()
     */
    protected static void CahcePromotion(boolean SaveToLruCache) {
        // AsyncTask.execute returns immediately, so DeleteOldPromotion runs while the promotion
        // downloads may still be in progress.
        DownloadFromCursor(LiCoreManager.datasourceReader.getPromotionUrls(), SaveToLruCache);
        LiCoreManager.DeleteOldPromotion();
    }

    protected static void DownloadFromCursor(Cursor cursor, boolean SaveToLruCache) {
        getInstance().downloadFromCursor(cursor, SaveToLruCache);
    }

    /**
     * Reads the URL from column 0 of each row and starts one AsyncTask per row. The cursor is
     * closed once all tasks are queued, which works because each task receives its URL as a
     * parameter rather than reading the cursor.
     */
    private void downloadFromCursor(Cursor cursor, final boolean SaveToLruCache) {
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            String url = (cursor.getString(0));
            // try to download
            new AsyncTask<String, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(String... params) {
                    String url = params[0];
                    // The callback ignores every outcome; the only effect wanted is that the file
                    // ends up on disk and, when SaveToLruCache is set, in memory.
                    GetBitmapFromCache(url, SaveToLruCache, new LiCallback.LiCallbackGetCachedFile() {

                        @Override
                        public void onSuccessfull(InputStream is) {
                        }

                        @Override
                        public void onFailure(LiErrorHandler error) {
                        }

                        @Override
                        public void onSuccessfullBitmap(Bitmap bm) {
                        }

                    });

                    return true;
                }
                
                @Override
                protected void onProgressUpdate(Void... progress) {

                }
                
            }.execute(url);
            cursor.moveToNext();
        }
        cursor.close();
        cursor = null;
    }

    /**
     * Get a bitmap from cache and not save it to LruCache
     *
     * @param url
     * @param liCallbackGetCachedFile
     */
	public static void GetBitmapFromCache(final String url, final LiCallbackGetCachedFile liCallbackGetCachedFile) {
		// Same as the boolean overload with SaveToLruCache false, so the decoded bitmap is not
		// kept in memory.
		getInstance().getBitmapFromCache(url, false, liCallbackGetCachedFile);
	}

    /**
     * Get a bitmap from cache synchronously
     *
     * @param url
     * @param inSampleSize
     * @return
     * @throws java.io.FileNotFoundException
     */
	public static Bitmap GetBitmapFromCache(String url, int inSampleSize) throws FileNotFoundException {
        // Check if bitmap is already inside LRU
        // If not check if it inside the cached files

        Bitmap bitmap = null;

        // Synchronous lookup that returns null when the URL is not a known cached name and never
        // downloads. Unlike the callback variants, it always adds the decoded bitmap to the
        // LruCache.
        if (fileHash.contains(url)) {

            bitmap = getInstance().getBitmapFromMemCache(url);
            if (bitmap == null) {
                FileInputStream fin;
                fin = getInstance().openFile(url);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inSampleSize shrinks the decode; for example, 4 yields 1/4 width and height, so
                // 1/16 of the pixels.
                options.inSampleSize = inSampleSize;
                bitmap = BitmapFactory.decodeStream(fin, null, options);
                getInstance().addBitmapToMemoryCache(url, bitmap);
            }
        }

        return bitmap;
    }

    /**
     * Get a bitmap and callback it;
     *
     * @param url
     * @param SaveToLruCache TRUE means to hold it inside the LRU, this will
     *            increase memory consumption
     * @param liCallbackGetCachedFile
     */
    public static void GetBitmapFromCache(final String url, final boolean SaveToLruCache,
                                          final LiCallbackGetCachedFile liCallbackGetCachedFile) {
        getInstance().getBitmapFromCache(url, SaveToLruCache, liCallbackGetCachedFile);
    }

	public void getBitmapFromCache(final String url, final boolean SaveToLruCache, final LiCallbackGetCachedFile liCallbackGetCachedFile) {
		getBitmapFromCache(url, SaveToLruCache, 1, liCallbackGetCachedFile);
	}

	public void getBitmapFromCache(final String url, final boolean SaveToLruCache, final int inSampleSize,
								   final LiCallbackGetCachedFile liCallbackGetCachedFile) {
		// run() is called directly instead of start(), so the runnable runs on the calling thread,
		// and the callback fires before this method returns.
		Thread t = new Thread(new Runnable() {
			Bitmap bitmap;

			@Override
			public void run() {
				//call failure when url is empty
				if (url.isEmpty()){
					if (liCallbackGetCachedFile != null)
					{
						liCallbackGetCachedFile
								.onFailure(new LiErrorHandler(
										RenbedorResponse.RESPONSE_ERROR,
										"Url is empty"));
					}
					return;
				}

				String id = UUID.randomUUID().toString();
				CallBackMap.put(id, liCallbackGetCachedFile);
				LiStringEscapeUtils.EscapeBackslash(url);

				// A name is either already cached (memory hit, or decoded from disk or assets with
				// inSampleSize) or has to be fetched. A valid URL is downloaded; a malformed one
				// is treated as a file URI.
				if (fileHash.contains(url)) {
					bitmap = getBitmapFromMemCache(url);

					if (bitmap != null) {
						LiLogger.LogDebug("LiFileCacher", "Retreive Image File from Cacher");
					} else {
						try {
							FileInputStream fin;
							fin = openFile(url);
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inSampleSize = inSampleSize;
							bitmap = BitmapFactory.decodeStream(fin, null, options);

							// With SaveToLruCache false, the bitmap decoded here is handed to the
							// callback but not kept, so the next request decodes it again.
							if (SaveToLruCache) {
								addBitmapToMemoryCache(url, bitmap);
							}

						} catch (FileNotFoundException e) {
							if (CallBackMap.containsKey(id))
								CallBackMap.remove(id).onFailure(
										new LiErrorHandler(
												RenbedorResponse.RESPONSE_ERROR,
												e.getMessage()));
							return;
						}

					}

					if (CallBackMap.containsKey(id))
						CallBackMap.remove(id).onSuccessfullBitmap(bitmap);
					return;

				} else if (CallBackMap.containsKey(id)) {
					try {
						// The URL is built only to throw MalformedURLException, which sends
						// non-URL strings to the local file branch below.
						URL urlValidator = new URL(url);

						FileInputStream fin;

						// DownloadFromUrl adds the URL to fileHash only on success; if it fails the
						// callback hears the failure.
						DownloadFromUrl(url);

						if (fileHash.contains(url)) {
							try {
								fin = openFile(url);
							} catch (FileNotFoundException e) {
								if (CallBackMap.containsKey(id))
									CallBackMap.remove(id).onFailure(
											new LiErrorHandler(
													RenbedorResponse. RESPONSE_ERROR,
													e.getMessage()));
								return;
							}
							// Freshly downloaded images are decoded at full size; inSampleSize is
							// applied only to names that were already cached.
							bitmap = BitmapFactory.decodeStream(fin);
							// Here the callback runs before the bitmap is put into the LruCache,
							// whereas the cached-name path above caches first.
							if (CallBackMap.containsKey(id))
								CallBackMap.remove(id).onSuccessfullBitmap(
										bitmap);

							if (SaveToLruCache) {
								addBitmapToMemoryCache(url, bitmap);
							}
							return;
						}
						if (CallBackMap.containsKey(id))
							CallBackMap.remove(id).onFailure(new LiErrorHandler(RenbedorResponse.RESPONSE_ERROR, "Failed Downloading " + url));
					} catch (MalformedURLException e) {
						try {

							// Reached for strings that are not URLs; they are parsed as a URI and
							// opened as a local file, which is neither recorded in fileHash nor
							// copied into the cache folder.
							File f = new File(new URI(url));
							FileInputStream fin;
							fin = new FileInputStream(f);
							bitmap = BitmapFactory.decodeStream(fin);

							if (CallBackMap.containsKey(id))
								CallBackMap.remove(id).onSuccessfullBitmap(
										bitmap);
							if (SaveToLruCache) {
								addBitmapToMemoryCache(url, bitmap);
							}

							return;
						} catch (URISyntaxException e2) {

							if (CallBackMap.containsKey(id))
								CallBackMap.remove(id).onFailure(
										new LiErrorHandler(
												RenbedorResponse.RESPONSE_ERROR,
												e2.getMessage()));
							LiLogger.LogError(TAG,
									"Failed loading file with URL " + url
											+ " Error: " + e2.getMessage());
							return;
						} catch (FileNotFoundException e2) {

							if (CallBackMap.containsKey(id))
								CallBackMap.remove(id).onFailure(
										new LiErrorHandler(
												RenbedorResponse.RESPONSE_ERROR,
												e2.getMessage()));
							LiLogger.LogError(TAG,
									"Failed loading file with URL " + url
											+ " Error: " + e2.getMessage());
							return;
						}
					}
				}

			}
		});
		t.run();
	}

    public static void GetFileFromCache(final String url, final LiCallbackGetCachedFile liCallbackGetCachedFile) {
        getInstance().getFileFromCache(url, liCallbackGetCachedFile);
    }

    /**
     * Same lookup order as getBitmapFromCache, but the caller receives an open FileInputStream
     * through onSuccessfull. The stream is not closed here, so the callback owns it and must close
     * it.
     */
    public void getFileFromCache(final String url, final LiCallbackGetCachedFile liCallbackGetCachedFile) {
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                String id = UUID.randomUUID().toString();
                CallBackMap.put(id, liCallbackGetCachedFile);
                LiStringEscapeUtils.EscapeBackslash(url);
                if (fileHash.contains(url)) {
                    FileInputStream fin;
                    try {
                        // openFile can return null when the name is neither on disk nor in assets,
                        // and onSuccessfull then receives null.
                        fin = openFile(url);

                    } catch (FileNotFoundException e) {
                        // This path calls the callback directly rather than through
                        // CallBackMap.remove, so the entry registered above stays in the map.
                        liCallbackGetCachedFile.onFailure(new LiErrorHandler(RenbedorResponse.RESPONSE_ERROR, e
                                .getMessage()));
                        return;
                    }
                    if (CallBackMap.containsKey(id))
                        CallBackMap.remove(id).onSuccessfull(fin);

                    return;

                } else {
                    try {
                        // A MalformedURLException here sends the request to the local file branch
                        // instead of downloading.
                        URL urlValidator = new URL(url);

                        FileInputStream fin;

                        DownloadFromUrl(url);

                        if (fileHash.contains(url)) {
                            try {
                                fin = openFile(url);
                            } catch (FileNotFoundException e) {
                                if (CallBackMap.containsKey(id))
                                    CallBackMap.remove(id).onFailure(
                                            new LiErrorHandler(RenbedorResponse.RESPONSE_ERROR, e.getMessage()));
                                return;
                            }

                            if (CallBackMap.containsKey(id))
                                CallBackMap.remove(id).onSuccessfull(fin);
                            return;
                        }
                        if (CallBackMap.containsKey(id))
                            CallBackMap.remove(id).onFailure(new LiErrorHandler(RenbedorResponse.RESPONSE_ERROR, "Failed Downloading " + url));
                    } catch (MalformedURLException e) {
                        try {

                            // Non-URL input is opened as a file URI; the stream is returned as is
                            // and is not recorded in fileHash.
                            File f = new File(new URI(url));
                            FileInputStream fin;
                            fin = new FileInputStream(f);
                            if (CallBackMap.containsKey(id))
                                CallBackMap.remove(id).onSuccessfull(fin);
                            return;
                        } catch (URISyntaxException e2) {

                            if (CallBackMap.containsKey(id))
                                CallBackMap.remove(id).onFailure(
                                        new LiErrorHandler(RenbedorResponse.RESPONSE_ERROR, e2.getMessage()));
                            LiLogger.LogError(TAG, "Failed loading file with URL " + url + " Error: " + e2.getMessage());
                            return;

                        } catch (FileNotFoundException e2) {

                            if (CallBackMap.containsKey(id))
                                CallBackMap.remove(id).onFailure(
                                        new LiErrorHandler(RenbedorResponse.RESPONSE_ERROR, e2.getMessage()));
                            LiLogger.LogError(TAG, "Failed loading file with URL " + url + " Error: " + e2.getMessage());
                            return;
                        }
                    }
                }

            }
        });
        t.run();
    }

    /**
     * Open File synchronously and return Inputstream.
     * 
     * @param FileName
     *            to load
     * @return InputStream, or null if the file is found nowhere
     * @throws java.io.FileNotFoundException
     */
    private FileInputStream openFile(String fileName) throws FileNotFoundException {

        // The disk and asset lookups both use the escaped name, because that is how
        // DownloadFromUrl names the files it writes.
        String escapedfileName = LiStringEscapeUtils.EscapeBackslash(fileName);

        fileWithinMyDir = LiCore.cont.getApplicationContext().getFilesDir();

        // look for file inside the APP Dir
        File folder = new File(fileWithinMyDir.getAbsolutePath() + "/" + LiConfig.getApplicationId());
        // Files in the application folder take precedence over the bundled asset of the same name.
        File f = new File(folder, escapedfileName);
        if (f.exists()) {

            return new FileInputStream(f);
        } else {
            Resources res = LiCore.cont.getResources();
            AssetManager am = res.getAssets();
            try {
                // openFd only works for assets stored uncompressed; any IOException, a missing
                // asset included, makes this return null instead of throwing.
                FileInputStream fin = am.openFd(LiConfig.getApplicationId() + "/" + escapedfileName)
                        .createInputStream();
                return fin;
            } catch (IOException e) {
                return null;
            }
        }
    }

    // reference the files in the caching dirs

    protected void initList() {
        // Collects the names that lookups treat as cached: files already in the application folder
        // plus assets in the folder named by the application id, both unescaped.
        fileWithinMyDir = LiCore.cont.getApplicationContext().getFilesDir();

        File folder = new File(fileWithinMyDir.getAbsolutePath() + "/" + LiConfig.getApplicationId());
        File[] listOfFiles = folder.listFiles();

        String[] fileList = LiCore.cont.getApplicationContext().fileList();

        // The set is static and filled only while it is empty, so later instances or calls do not
        // add to it.
        if (fileHash.isEmpty()) {
            if (listOfFiles != null) {
                for (int i = 0; i < listOfFiles.length; i++) {

                    fileHash.add(LiStringEscapeUtils.UnEscapeBackslash(listOfFiles[i].getName()));
                }
            }

            Resources res = LiCore.cont.getResources();
            AssetManager am = res.getAssets();
            try {
                // On success, the asset listing replaces the context's file list fetched above.
                fileList = am.list(LiConfig.getApplicationId());

            } catch (IOException e) {
                e.printStackTrace();
            }
            if (fileList != null)
                for (int i = 0; i < fileList.length; i++) {
                    fileHash.add(LiStringEscapeUtils.UnEscapeBackslash(fileList[i]));
                }

        }

    }


    /**
     * Downloads the file at the given url into the application cache dir
     * 
     */
    private void DownloadFromUrl(String urlStr) {
        // The URL is parsed before anything is created on disk, so a malformed string only logs
        // and leaves both fileHash and the folder unchanged.
        URL url = null;
        try {
            url = new URL(urlStr);
        } catch (MalformedURLException e1) {
            LiLogger.LogInfo(LiFileCacher.class.getSimpleName(), "MalformedURLException " + urlStr);
            return;
        }

        File file = null;
        try {
            File dir = new File(fileWithinMyDir.getAbsolutePath() + "/" + LiConfig.getApplicationId());
            // mkdirs creates the application folder on the first download; it does nothing when
            // the folder already exists.
            dir.mkdirs();
            String EscapedfileName;

            EscapedfileName = LiStringEscapeUtils.EscapeBackslash(urlStr);

            file = new File(dir, EscapedfileName);
            if (!file.exists()) {
                file.createNewFile();
            }
            url = new URL(urlStr);

            URLConnection ucon = url.openConnection();
            InputStream is = ucon.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);

            // The whole response is buffered in memory, growing from 512 bytes, before anything is
            // written, so the file is written only after the download finishes.
            ByteArrayBuffer baf = new ByteArrayBuffer(512);
            int current = 0;
            while ((current = bis.read()) != -1) {
                baf.append((byte) current);
            }
            bis.close();

            FileOutputStream fos = new FileOutputStream(file);
            fos.write(baf.toByteArray());

            // The name is added only after the bytes are written, so a failed write or read never
            // marks the URL as cached.
            fileHash.add(urlStr);

            fos.close();
            return;

        } catch (IOException e) {
            Log.e(getClass().getSimpleName(), "Failed Downloading: " + e.getMessage());
            // a download that failed leaves no file to be listed as cached
            if (file != null)
                file.delete();
        }
    }

    /**
     * Deletes every file in the application folder and drops each successfully deleted name from
     * fileHash; asset names stay in the set.
     */
    public static void DeleteAllFiles() {

        fileWithinMyDir = LiCore.cont.getApplicationContext().getFilesDir();
        // Aplication Dir
        File folder = new File(fileWithinMyDir.getAbsolutePath() + "/" + LiConfig.getApplicationId());

        File[] listOfFiles = folder.listFiles();
        int i = 0;

        if (listOfFiles != null) {
            for (i = 0; listOfFiles.length > i; i++) {
                boolean bool = listOfFiles[i].delete();
                if (bool) {
                    fileHash.remove(LiStringEscapeUtils.UnEscapeBackslash(listOfFiles[i].getName()));
                }
            }
        }
        // i ends at the number of entries listed, including any whose delete failed, or at 0 when
        // the folder could not be listed.
        LiLogger.LogDebug(TAG, "DeleteAllFiles- Deleted " + String.valueOf(i) + " files");
    }

    /**
     * 
     * @param fileName
     *            file name to delete
     * @return true if deleted successfully
     */
    public static boolean DeleteFile(String fileName) {

        // The name is escaped to find the file on disk, but the raw name is what gets removed from
        // fileHash, matching how both forms are stored.
        String file = LiStringEscapeUtils.EscapeBackslash(fileName);

        fileWithinMyDir = LiCore.cont.getApplicationContext().getFilesDir();
        // Aplication Dir
        File folder = new File(fileWithinMyDir.getAbsolutePath() + "/" + LiConfig.getApplicationId());
        File toDelete = (new File(folder, file));
        if (toDelete.exists()) {
            boolean deleted = toDelete.delete();
            if (deleted) {

                LiLogger.LogDebug(TAG, "DeleteFile " + fileName + " successfully");
                fileHash.remove(fileName);
                return true;
            }
        }
        // Returns false both when the file is absent and when the delete fails; fileHash changes
        // only on success.
        return false;
    }

    /**
     * Empties the in-memory bitmaps only; disk files and fileHash are left as they are, so later
     * lookups decode from disk again.
     */
    public static void ClearMemory() {
        getInstance().mMemoryCache.evictAll();
        System.gc();
    }

}
