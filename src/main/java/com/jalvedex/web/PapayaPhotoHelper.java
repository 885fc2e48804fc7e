/*
 * Saves a picture into the device image store, either at once from a file descriptor the web cache
 * can supply or later when a network fetch for it completes. saveToPictures asks the cache for a
 * descriptor; when there is none but the request has a URI, the request is queued in the cache and
 * its base URI and photo id are kept at the same index in three parallel lists. When the
 * connection reports back through connectionFinished or connectionFailed, the entry is found by
 * its request, the delegate is told the outcome, and that index is dropped from all three lists.
 */
package com.jalvedex.web;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.utils.PapayaFileDescriptor;
import com.jalvedex.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;

public class PapayaPhotoHelper implements PapayaUrlConnection.Delegate {
  public interface Delegate {
    /**
     * uri is the fetched request's URI, origin the base URI and identifier the photo id given to
     * saveToPictures; success is false for a failed connection or a failed decode or insert.
     */
    public void onPhotoSaved(URI uri, URI origin, String identifier, boolean success);
  }

  /**
   * Parallel lists: index i in _requests, _baseUris and _ids describes the same pending fetch, and
   * they are only changed while holding this object's lock.
   */
  private ArrayList<PapayaUrlRequest> _requests;
  private ArrayList<URI> _baseUris;
  private ArrayList<String> _ids;
  private Context _context;
  /**
   * Held weakly so this helper does not keep the delegate alive; once it is collected, results are
   * simply not reported.
   */
  private WeakReference<Delegate> _delegateRef;

  public PapayaPhotoHelper(Context context) {
    _requests = new ArrayList<PapayaUrlRequest>(4);
    _baseUris = new ArrayList<URI>(4);
    _ids = new ArrayList<String>(4);
    _context = context;
  }

  public void setDelegate(Delegate delegate) {
    if (delegate == null) {
      _delegateRef = null;
    } else {
      _delegateRef = new WeakReference<Delegate>(delegate);
    }
  }

  public Delegate getDelegate() {
    return _delegateRef == null ? null : _delegateRef.get();
  }

  public int saveToPictures(String relativeUrlString, URI baseURI, String photoId) {
    int ret = -1; // -1 failed, 0 start, 1 finished
    if (relativeUrlString != null && relativeUrlString.length() != 0) {
      PapayaUrlRequest request = new PapayaUrlRequest();
      // Registering this helper as the request's delegate lets connections that notify the
      // request's delegate reach connectionFinished and connectionFailed here.
      request.setDelegate(this);
      PapayaWebCache cache = EntryActivity.instance.getWebCache();
      PapayaFileDescriptor fd = cache.fdFromPapayaUri(relativeUrlString, baseURI, request);
      if (fd != null) {
        ContentResolver cr = _context.getContentResolver();
        Bitmap bitmap = ViewUtils.bitmapFromFD(fd, EntryActivity.instance.getAssets());
        // True only when the bitmap decodes and insertImage returns a non-null location.
        boolean saved = bitmap != null && MediaStore.Images.Media.insertImage(cr, bitmap, "Title", "papaya") != null;
        ret = saved ? 1 : -1;
      } else if (request.getUri() != null) {
        // The entry is recorded before insertRequest, so a callback that arrives quickly still
        // finds it.
        synchronized (this) {
          _requests.add(request);
          _baseUris.add(baseURI);
          _ids.add(photoId);
        }
        cache.insertRequest(request);
        ret = 0;
      }
    }
    return ret;
  }

  @Override
  public void connectionFailed(PapayaUrlConnection connection, int statusCode) {
    synchronized (this) {
      PapayaUrlRequest request = connection.getRequest();
      // PapayaUrlRequest does not override equals, so this matches only the same request object;
      // callbacks for unknown requests are ignored.
      int index = _requests.indexOf(request);
      if (index >= 0) {
        Delegate delegate = getDelegate();
        if (delegate != null) {
          delegate.onPhotoSaved(request.getUri(), _baseUris.get(index), _ids.get(index), false);
        }
        // Removing by int index from each list keeps the three lists aligned.
        _requests.remove(index);
        _baseUris.remove(index);
        _ids.remove(index);
      }
    }
  }

  @Override
  public void connectionFinished(PapayaUrlConnection connection) {
    // Decoding and inserting run before taking the lock, so saveToPictures callers are not held up
    // by this work.
    byte[] data = connection.getData();
    ContentResolver cr = _context.getContentResolver();
    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
    boolean saved = bitmap != null && MediaStore.Images.Media.insertImage(cr, bitmap, "Title", "papaya") != null;
    synchronized (this) {
      PapayaUrlRequest request = connection.getRequest();
      int index = _requests.indexOf(request);
      if (index >= 0) {
        Delegate delegate = getDelegate();
        if (delegate != null) {
          delegate.onPhotoSaved(request.getUri(), _baseUris.get(index), _ids.get(index), saved);
        }
        _requests.remove(index);
        _baseUris.remove(index);
        _ids.remove(index);
      }
    }
  }

}
