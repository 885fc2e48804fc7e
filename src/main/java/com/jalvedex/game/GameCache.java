/*
 * Looks up game resources first in a private disk cache, with files named by the MD5 of the key,
 * then among bundled assets listed in game-resources.lst. Fetched bytes wait in _data until data()
 * takes them once. requestData loads local copies straight into _data and asks the server (command
 * 76) for keys it lacks or whose name contains "face". Replies come as command 23 to
 * handleServerResponse: a bare key triggers a local lookup, and a key with bytes is stored and
 * saved to disk.
 */
package com.jalvedex.game;

import android.content.Context;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.base.PapayaStorageCache;
import com.jalvedex.base.PapayaThread;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.PapayaFileDescriptor;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

public class GameCache extends PapayaStorageCache implements PapayaThread.CmdHandler {
	/**
	 * Bundled asset paths, read once from the list file by prepareCacheDir.
	 */
	private HashSet<String> _assets;
	private HashSet<String> _requested;
	/**
	 * A null value marks a key asked of the server whose reply is still pending.
	 */
	private HashMap<String, byte[]> _data;
	private long _lastTraceTime;

	public GameCache(String cacheDirName, Context context) {
		super(cacheDirName, context);
		_assets = new HashSet<String>(1000);
		_requested = new HashSet<String>(1000);
		_data = new HashMap<String, byte[]>();
		_lastTraceTime = 0;
		EntryActivity.papaya.registerCmds(this, 23);
	}

	protected void prepareCacheDir() {
		_cacheDir = _context.getDir(_cacheDirName, Context.MODE_PRIVATE);
		LogUtils.d("collect...");
		collectAssets();
		LogUtils.d("collect assets %d", _assets.size());
	}

	protected boolean doInitCache() {
		_requested.clear();
		return true;
	}

	protected void doClose() {
	}

	protected String keyToStoreName(String key) {
		return IOUtils.md5(key);
	}

	/**
	 * "." and ".." segments are dropped, so "a/../b.png" becomes ASSETS_GAME + "/a/b.png". Keys
	 * without a slash are only prefixed.
	 */
	public String normalizeAssetName(String key) { // avoid '..'
		if (key.contains("/")) {
			String[] tokens = key.split("/");
			StringBuilder builder = new StringBuilder(key.length());
			builder.append(PapayaConfig.ASSETS_GAME).append('/');
			int length = tokens.length;
			for (int i = 0; i < length; ++i) {
				String token = tokens[i];
				if (token.equals("..") || token.equals(".")) continue;
				builder.append(token);
				if (i < length - 1)
					builder.append('/');
			}
			return builder.toString();
		} else {
			return PapayaConfig.ASSETS_GAME + "/" + key;
		}
	}

	public PapayaFileDescriptor cacheFD(String key) {
		String name = keyToStoreName(key);
		File cacheFile = new File(_cacheDir, name);
		return cacheFile.exists() ? new PapayaFileDescriptor(cacheFile) : null;
	}

	public PapayaFileDescriptor bundleFD(String key) {
		String name = normalizeAssetName(key);
		return _assets.contains(name) ? new PapayaFileDescriptor(name) : null;
	}

	/**
	 * The cache is checked first, so a copy saved from the server overrides the bundled asset.
	 */
	public synchronized PapayaFileDescriptor cacheOrBundleFD(String key) {
		PapayaFileDescriptor fd = cacheFD(key);
		if (fd == null)
			fd = bundleFD(key);
		return fd;
	}

	public synchronized void requestData(String... keys) {
		if (keys.length == 0)
			return;

		Vector<Object> send = new Vector<Object>();
		send.add(76);
		for (int i = 0; i < keys.length; ++i) {
			String key = keys[i];
			int size;
			PapayaFileDescriptor fd = cacheOrBundleFD(key);
			if (fd == null)
				size = -1;
			else
				size = fd.length(_context.getAssets());

			// Missing or empty files (size -1 or 0), and face keys, go out as key-size pairs. For
			// example, with "x" missing and "y" bundled at 500 bytes, the result is [76, "x", -1]
			// and y is read into _data.
			if (size <= 0 || key.contains("face")) {
				send.add(key);
				send.add(size);
				_data.put(key, null);					
			} else {
				byte[] data = IOUtils.dataFromStream(fd.openInput(_context.getAssets()));
				if (data!=null) _data.put(key, data);
			}
		}

		// Sent only when at least one pair was added; a failed send is logged.
		if (send.size() > 1) {
			try {
				LogUtils.d("send %s", send);
				if (!EntryActivity.papaya.con.send(send)) {
					LogUtils.w("failed to send %s", send);
				}
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Bytes are handed over once, since a hit removes the entry. Pending or unknown keys return
     * null and leave the map unchanged.
     */
    public synchronized byte[] data(String key) { // remove after returning
        return key == null ? null : _data.get(key) != null ? _data.remove(key) : null;
    }

    // assets //

    private void collectAssets() {
        try {
            IOUtils.linesFromStream(_context.getAssets().open("game-resources.lst"), _assets);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void handleServerResponse(Vector<Object> data) {
        int cmd = LangUtils.intValue(data.get(0));
        if (cmd == 23) {
            String key = (String) data.get(1);
            // [23, key] asks for a local lookup and falls back to requesting the key from the
            // server; a longer reply carries the bytes at index 2.
            if (data.size() == 2) {
                PapayaFileDescriptor fd = cacheOrBundleFD(key);
                if (fd != null) {
					byte[] imgData = IOUtils.dataFromStream(fd.openInput(_context.getAssets()));
					if (imgData!=null) _data.put(key, imgData);
                	else LogUtils.w("null bytes from local game cache");
                } else {
                    LogUtils.d("nil fd %s", key);
                    requestData(key);
                }
            } else {
            	LogUtils.d("data from server %s", key);
				byte[] imgData = (byte[])data.get(2);
                _data.put(key, imgData);
                // Saved so cacheFD finds it next time.
                saveBytesWithKey(key, imgData);
            }
        } else {
            LogUtils.w("unhandled cmd %d", cmd);
        }
    }
}
