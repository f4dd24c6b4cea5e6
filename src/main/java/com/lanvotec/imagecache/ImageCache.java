/*
 * Stores bitmaps as PNG files on external storage, each named by a key derived from the image URL,
 * and keeps an in-memory list of the keys it believes are on disk. A static initializer calls init
 * with a default path, which rebuilds the key list from the files found. loadCachedImage,
 * getCachedImagePath and writeCacheFile then keep the list in step with the disk, locking on it
 * while they read or change it. Once the list reaches maxCacheEntries, writing a new file starts a
 * background trim that deletes keys from the front of the list.
 */
package com.lanvotec.imagecache;

import android.graphics.Bitmap;
import android.os.Environment;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.bitmap.BitmapUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class ImageCache {

    /** 图片缓存的根路径 */
    private static String cacheRootPath = null;

    /**
     * Cache directory relative to the storage root, always cacheRootPath plus "image_cache/"; init
     * is the only place that sets it.
     */
    private static String cacheDirPath = null;

    /** 缓存目录下图片文件的key列表 */
    private static ArrayList<String> cachedFileKeys;

    /**
     * Key count at which writeCacheFile starts a trim; each trim removes at least 200 keys.
     */
    private static int maxCacheEntries = 1000;

    /**
     * 设置缓存根目录并扫描缓存目录
     * 
     * @param path
     *            指定缓存根目录名称，相对于mount根目录
     */
    public static void init(String path) {
        // Adds a leading and a trailing slash, so "elmetia/images" becomes "/elmetia/images/". The
        // cache directory is then "/elmetia/images/image_cache/", appended directly to the storage
        // root.
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        if (!path.endsWith("/")) {
            path = path + "/";
        }

        // Calling init again points the cache at the new path and replaces the key list through
        // the rescan.
        cacheRootPath = path;
        cacheDirPath = cacheRootPath + "image_cache/";

        scanCacheDirectory();
    }

    static {
        // Runs when the class is first loaded, so the cache can be used without an explicit init
        // call.
        init("elmetia/images");
    }

    /**
     * 扫描缓存目录计数
     */
    private static void scanCacheDirectory() {

        if (cacheRootPath == null) {
            return;
        }

        // A new list is built on every scan. When storage is not mounted it stays empty, and
        // nothing counts as cached until a later load or write adds keys.
        cachedFileKeys = new ArrayList<String>();

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String path = Environment.getExternalStorageDirectory() + cacheDirPath;
            File dstDir = new File(path);
            if (!dstDir.exists()) {
                if (dstDir.mkdirs()) {
                    try {
                        // An empty .nomedia file asks the Android media scanner to skip this
                        // directory; a newly created directory holds no files, so the key list
                        // stays empty.
                        FileOutputStream fos = new FileOutputStream(new File(dstDir, ".nomedia"));
                        fos.close();
                    } catch (Exception exception) {
                    }
                }
            } else {// 扫描文件，将key保存在cachedFileKeys中
                File[] files = dstDir.listFiles();
                // listFiles returns null on an I/O error, which is treated as an empty directory.
                for (File file : files != null ? files : new File[0]) {
                    String fileName = file.getName();
                    // Only files ending in .cache are counted, and the key is the name without
                    // that suffix, e.g. "abc.cache" gives "abc".
                    if (fileName.endsWith(".cache")) {
                        String key = fileName.substring(0, fileName.length() - ".cache".length());
                        cachedFileKeys.add(key);
                    }
                }
            }
        }
    }

    /**
     * 获取缓存的图片，并进行压缩处理
     * 
     * @param url
     *            图片地址
     * @param maxW
     *            要去后图片的最大宽度
     * @param maxH
     *            要去后图片的最大高度
     * @return 缓存的图片，没有缓存时为null
     */
    public static Bitmap loadCachedImage(String url, int maxW, int maxH) {
        KTLog.v("KTImageCache", "loadCachedImage," + "url->" + url + ",maxW->" + maxW + ",maxH->" + maxH);

        if (cacheRootPath == null) {
            return null;
        }

        Bitmap bitmap = null;
        // generateKey turns the URL into a key, and the file name is that key plus ".cache".
        String fileName = BitmapUtil.generateKey(url);
        KTLog.v("KTImageCache", "loadCachedImage," + "fileName->" + fileName);
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            try {
                File file = new File(Environment.getExternalStorageDirectory() + cacheDirPath + "/" + fileName
                        + ".cache");
                // Each lookup brings the list in line with the disk: a missing file drops its key
                // and a found file adds one, which corrects files removed or added outside this
                // class.
                if (!file.exists()) {
                    synchronized (cachedFileKeys) {
                        cachedFileKeys.remove(fileName);
                    }
                } else {
                    synchronized (cachedFileKeys) {
                        if (!cachedFileKeys.contains(fileName)) {
                            cachedFileKeys.add(fileName);
                        }
                    }
                    // Decoding and scaling are left to BitmapUtil with maxW and maxH as limits;
                    // any exception leaves the result null.
                    bitmap = BitmapUtil.optimizeBitmap(file.toString(), maxW, maxH);
                }
            } catch (Exception exception) {
            }
        }

        return bitmap;
    }

    /**
     * 将图片缓存到文件
     * 
     * @param url
     *            图片地址，用来在上次时生成key
     * @param bitmap
     *            要缓存的图片
     * @param runOnNewThread
     *            是否启动新线程
     */
    public static void cacheImage(final String url, final Bitmap bitmap, boolean runOnNewThread) {
        // With runOnNewThread the method returns before the file is written; otherwise it blocks
        // until the write ends.
        if (runOnNewThread) {
            new Thread() {
                @Override
                public void run() {
                    writeCacheFile(url, bitmap);
                }
            }.start();
        } else {
            writeCacheFile(url, bitmap);
        }
    }

    public static String getCachedImagePath(String url) {

        // Returns the file path only when the key is listed and the file exists. In every other
        // case, including unmounted storage, the result is the empty string.
        synchronized (cachedFileKeys) {
            String imagePath = "";
            String fileName = BitmapUtil.generateKey(url);
            if (cacheRootPath != null && cachedFileKeys != null && cachedFileKeys.contains(fileName)) {
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    try {
                        File file = new File(Environment.getExternalStorageDirectory() + cacheDirPath + "/"
                                + fileName + ".cache");
                        if (!file.exists()) {
                            // A listed key whose file has vanished is dropped here, so later calls
                            // return early without touching the disk.
                            cachedFileKeys.remove(fileName);
                            return "";
                        }
                        imagePath = file.toString();
                    } catch (Exception exception) {
                        KTLog.d("KTImageCache", "isImageCached failed", exception);
                        return "";
                    }
                }
            }
            return imagePath;
        }
    }

    private static void writeCacheFile(String url, Bitmap bitmap) {
        if (cacheRootPath == null) {
            return;
        }
        try {
            KTLog.v("KTImageCache", "cacheImage," + "url->" + url);
            String fileName = BitmapUtil.generateKey(url);
            KTLog.v("KTImageCache", "cacheImage," + "fileName->" + fileName);
            // The key is added before the file is written, so a second write of the same URL
            // returns at the contains check. If the write then fails, the key stays listed until a
            // lookup finds no file.
            synchronized (cachedFileKeys) {
                if (cachedFileKeys.contains(fileName)) {
                    return;
                }
                if (cachedFileKeys.size() >= maxCacheEntries) {
                    // The trim copies the list and deletes on its own thread, so the new key is
                    // added before any removal and the list can briefly exceed maxCacheEntries.
                    trimOldCacheFiles();
                }
                cachedFileKeys.add(fileName);
            }
            String path = Environment.getExternalStorageDirectory() + cacheDirPath;
            File cacheDir = new File(path);
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            String filePath = cacheDir + "/" + fileName + ".cache";

            FileOutputStream fos = new FileOutputStream(filePath);
            // PNG is lossless, so the quality value 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (Exception exception) {
        }
    }

    private static void trimOldCacheFiles() {
        // Works on a snapshot taken under the lock so that file deletion runs without holding
        // cachedFileKeys.
        final ArrayList<String> keysList = new ArrayList<String>();
        synchronized (cachedFileKeys) {
            keysList.addAll(cachedFileKeys);
        }
        new Thread() {
            @Override
            public void run() {
                // Deletes the first trimSize keys of the snapshot, never fewer than 200. With 1000
                // keys the difference is 0, so 200 are removed; with 1300 keys, 300 are removed.
                int trimSize = keysList.size() - maxCacheEntries;//需要删除的文件个数
                int minSaveSize = 200;//最少删除200个
                trimSize = Math.max(minSaveSize, trimSize);
                
                ArrayList<String> fileNamesToRemove = new ArrayList<String>();
                for (int i = 0; i < trimSize; i++) {
                    String fileName = keysList.get(i);
                    String fullFileName = Environment.getExternalStorageDirectory() + cacheDirPath + "/"
                            + fileName + ".cache";
                    File file = new File(fullFileName);
                    if (file.exists()) {
                        boolean result = file.delete();
                        if (result && KTLog.isLogOn()) {
                            if (result) {
                                KTLog.v("KTImageCache", "deleted cached file: " + fullFileName);
                            } else {
                                KTLog.v("KTImageCache", "delete cached file failed: " + fullFileName);
                            }
                        }
                    }
                    // The key is queued for removal whether or not its file existed or the delete
                    // succeeded.
                    fileNamesToRemove.add(fileName);
                }
                
                // Only the queued names are taken out of the live list, so keys added after the
                // snapshot stay.
                synchronized (cachedFileKeys) {
                    for (String fileName : fileNamesToRemove) {
                        cachedFileKeys.remove(fileName);
                    }
                }
            }
        }.start();
    }
}
