/*
 * Base class for one fetch of a PapayaUrlRequest: it holds the request, an optional redirect URI,
 * the downloaded bytes and a start time taken at construction. Subclasses supply cancel and the
 * actual transfer. Results can be reported on two paths: the connection's own weakly held
 * delegate, or the fire methods here, which notify the delegate stored on the request instead.
 */
package com.jalvedex.web;

import com.jalvedex.utils.LogUtils;

import java.lang.ref.WeakReference;
import java.net.URI;

abstract public class PapayaUrlConnection {
  public interface Delegate {
    public void connectionFailed(PapayaUrlConnection connection, int statusCode);

    public void connectionFinished(PapayaUrlConnection connection);
  }

  protected PapayaUrlRequest _request;
  protected URI _redirectUri;
  protected byte[] _data;
  protected long _startTime;
  /**
   * Weak so a connection does not keep its listener alive; getDelegate returns null once the
   * listener has been collected.
   */
  protected WeakReference<Delegate> _delegateRef;

  public PapayaUrlConnection(PapayaUrlRequest request) {
    this(request, null);
  }

  public PapayaUrlConnection(PapayaUrlRequest request, Delegate delegate) {
    _request = request;
    setDelegate(delegate);
    // Stamped at construction; setStartTime can overwrite it.
    _startTime = System.currentTimeMillis();
  }

  public PapayaUrlRequest getRequest() {
    return _request;
  }

  public void setRequest(PapayaUrlRequest request) {
    this._request = request;
  }

  public URI getRedirectUri() {
    return _redirectUri;
  }

  public void setRedirectUri(URI redirectUri) {
    this._redirectUri = redirectUri;
  }

  public byte[] getData() {
    return _data;
  }

  public void setData(byte[] data) {
    this._data = data;
  }

  public long getStartTime() {
    return _startTime;
  }

  public void setStartTime(long startTime) {
    this._startTime = startTime;
  }

  public void setDelegate(Delegate delegate) {
    if (delegate != null) {
      _delegateRef = new WeakReference<Delegate>(delegate);
    } else {
      _delegateRef = null;
    }
  }

  public Delegate getDelegate() {
    return _delegateRef != null ? _delegateRef.get() : null;
  }

  abstract public void cancel();

  /**
   * Notifies the request's delegate, not this connection's own one; nothing happens if the request
   * or its delegate is null.
   */
  public void fireConnectionFailedToRequest(int statusCode) {
    if (_request != null) {
      Delegate d = _request.getDelegate();
      if (d != null) {
        d.connectionFailed(this, statusCode);
      }
    }
  }

  public void fireConnectionFinishedToRequest() {
    if (_request != null) {
      Delegate d = _request.getDelegate();
      if (d != null) {
        d.connectionFinished(this);
      }
    } else {
      // Unlike the failure path, a missing request is logged here.
      LogUtils.d("request is null??");
    }
  }

  @Override
  public String toString() {
    // _data is left out of the text, so large responses are not printed.
    return "PapayaUrlConnection{" + "_request=" + _request + ", _redirectUri=" + _redirectUri
        + ", _startTime=" + _startTime + '}';
  }

}
