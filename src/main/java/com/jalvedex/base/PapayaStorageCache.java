/*
 * Base for directory-backed caches. Subclasses pick the directory, map keys to file names and
 * supply their own init and close steps, while this class tracks the open state and writes byte
 * files. Call in this order: construct, initCache (whose prepareCacheDir must set _cacheDir),
 * save, then close.
 */
package com.jalvedex.base;

import android.content.Context;

import com.jalvedex.utils.IOUtils;

import java.io.File;

public abstract class PapayaStorageCache {

    protected File _cacheDir;
    protected Context _context;
    /**
     * True until initCache runs, and true again after close.
     */
    protected boolean _closed = true;
    protected String _cacheDirName;

    protected abstract void prepareCacheDir();

    protected abstract boolean doInitCache();

    protected abstract void doClose();

    protected abstract String keyToStoreName(String key);

    protected PapayaStorageCache(String cacheDirName, Context context) {
        _cacheDirName = cacheDirName;
        _context = context;
    }

    public Context getContext() {
        return _context;
    }

    public String getCacheDirName() {
        return _cacheDirName;
    }

    public File getCacheDir() {
        return _cacheDir;
    }

    public boolean initCache() {
        prepareCacheDir();
        _closed = false;
        // Succeeds only if the directory exists and the subclass init succeeds; _closed is already
        // false even when this returns false.
        return IOUtils.exist(_cacheDir) && doInitCache();
    }

    public boolean clearCache() {
        // Always reports true, whatever happened while the directory was being emptied.
        IOUtils.clearDir(_cacheDir);
        return true;
    }

    public boolean saveBytesWithKey(String key, byte[] data) {
        // The subclass turns the key into a file name, and the bytes are written under _cacheDir.
        return saveBytes(keyToStoreName(key), data);
    }

    public boolean saveBytes(String filename, byte[] data) {
        File cacheFile = new File(_cacheDir, filename);
        return IOUtils.writeBytesToFile(cacheFile, data);
    }

    public void close() {
        doClose();
        _closed = true;
    }
}
