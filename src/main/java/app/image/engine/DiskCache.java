/*
 * Stores bitmaps as files in one directory, each named by HashUtil.hash of its uri, so a lookup
 * builds the same name the save used. Writes go to a ".tmp" sibling that is renamed to the final
 * name only after compression has succeeded and the stream is closed. The checks differ in cost:
 * isCached looks at existence and length, hasValidBitmap also decodes the image bounds, and
 * loadBitmap decodes the whole file. setCacheDir must be called first; until then ensureDirectory
 * reports false and save does nothing.
 */
package app.image.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import app.util.HashUtil;
import app.util.IoUtil;
import app.util.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Locale;

public class DiskCache {

    private String cacheDir;

    DiskCache(){}

    /**
     * Runs before each save, so a directory removed after setCacheDir is created again.
     */
    private boolean ensureDirectory(){
        if(TextUtils.isEmpty(cacheDir)){
            return false;
        }
        File dir = new File(cacheDir);
        return dir.exists() || dir.mkdirs();
    }

    private String hashKey(String key){
        return HashUtil.hash(key);
    }

    /**
     * The format comes from the uri suffix alone: "a.png" and "a.PNG" both give PNG, and any other
     * ending is written as JPEG.
     */
    private boolean isPng(String uri) {
        uri = uri.toUpperCase(Locale.getDefault());
        return uri.endsWith("PNG");
    }

    public String getCacheDir(){
        return cacheDir;
    }

    boolean isCached(String url){
        if(!TextUtils.isEmpty(url)){
            String filename = hashKey(url);
            File file = new File(cacheDir, filename);
            if(file.exists() && file.length() > 0){
                return true;
            }
        }
        return false;
    }

    boolean hasValidBitmap(String url){
        if(!TextUtils.isEmpty(url)){
            String filename = hashKey(url);
            File file = new File(cacheDir, filename);
            if(file.exists() && file.length() > 0){
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // With inJustDecodeBounds only the header is read and no pixels are allocated; a
                // file that is not a decodable image leaves outWidth not positive.
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
                return opts.outWidth > 0;
            }
        }
        return false;
    }

    void setCacheDir(String cacheDir){
        this.cacheDir = cacheDir;
        File dir = new File(cacheDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }


    /**
     * 保存到磁盘
     */
    void save(String uri, Bitmap bitmap, boolean recycle) {

        final String filename = hashKey(uri);

        boolean saveResult = false;

        if(!ensureDirectory()){
            return;
        }

        File file = new File(cacheDir, filename);
        File tmpFile = new File(file.getAbsolutePath() + ".tmp");
        BufferedOutputStream bos = null;
        try {

            // Output is buffered in 32 KB blocks to limit small writes while the bitmap is
            // compressed.
            bos = new BufferedOutputStream(new FileOutputStream(tmpFile), 32 * 1024);
            if(isPng(uri)){
                // PNG is lossless, so the quality value matters only for JPEG, which is written at
                // the highest quality.
                saveResult = bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            } else saveResult = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            IoUtil.closeQuietly(bos);
            // This runs after the stream is closed, so the data is flushed before the rename; a
            // failed rename counts as a failed save.
            if (saveResult && !tmpFile.renameTo(file)) {
                saveResult = false;
            }
            if (!saveResult) {
                tmpFile.delete();
                Logger.debug("LK_DiskCache","save pic to disk fail ["+uri+"]");
                // The bitmap is recycled on both outcomes, so a caller passing recycle true must
                // not use it after save returns.
                if (recycle) {
                    bitmap.recycle();
                }
            } else {
                Logger.debug("LK_DiskCache","save pic to disk success ["+uri+"]");
                if (recycle) {
                    bitmap.recycle();
                }
            }
        }
    }

    /**
     * 从磁盘中加载，如果在磁盘中没有，则返回null
     */
    Bitmap loadBitmap(String uri) {
        if(!TextUtils.isEmpty(uri)){
            String filename = hashKey(uri);
            File file = new File(cacheDir, filename);
            // Unlike isCached, a zero-length file still reaches the decoder, which returns null
            // for it.
            if (file.exists()) {
                return BitmapFactory.decodeFile(file.getAbsolutePath());
            }
        }
        return null;
    }

    /**
     * Returns the path the uri would be stored under, whether or not the file exists; the result
     * is null only for an empty uri.
     */
    public File getFile(String uri) {

        if(!TextUtils.isEmpty(uri)){
            String filename = hashKey(uri);
            return new File(cacheDir, filename);
        }
        return null;
    }




}
