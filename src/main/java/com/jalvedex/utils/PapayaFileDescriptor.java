/*
 * Names one readable source, either a File or a path among the APK's assets, and opens or measures
 * both kinds the same way. Each constructor sets only one of the two fields. A non-null file
 * always takes precedence over the asset path.
 */
package com.jalvedex.utils;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * A cached file or a bundled asset, read the same way.
 */
public class PapayaFileDescriptor {
    private File _file;
    private String _assetPath;

    public PapayaFileDescriptor(File file) {
        _file = file;
    }

    public PapayaFileDescriptor(String assetPath) {
        _assetPath = assetPath;
    }

    public int length(AssetManager assets) {
        if (_file != null)
            return _file.exists() ? (int) _file.length() : -1;
        // An asset's length can only be found by reading it whole, so each call costs a full read.
        // Returns -1 when the asset cannot be opened or read.
        byte[] data = IOUtils.dataFromStream(openInput(assets));
        return data == null ? -1 : data.length;
    }

    public InputStream openInput(AssetManager assets) {
        try {
            return _file != null ? new FileInputStream(_file) : assets.open(_assetPath);
        } catch (Exception e) {
            // Only a warning is logged, without the exception, so callers get null and must check
            // for it.
            LogUtils.w("can't open %s", _file != null ? _file : _assetPath);
            return null;
        }
    }

    @Override
    public String toString() {
        return _file != null ? _file.toString() : _assetPath;
    }
}
