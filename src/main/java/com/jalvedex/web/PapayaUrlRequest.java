/*
 * Describes a single fetch: the target URI, integer request and connection type codes, whether the
 * result may be cached, and whether the session id header must be sent. It also holds a weakly
 * kept delegate that PapayaUrlConnection's fire methods notify. Both constructors set both type
 * codes to 0 and require a session id; the no-argument one leaves the URI null and cacheable
 * false.
 */
package com.jalvedex.web;

import java.lang.ref.WeakReference;
import java.net.URI;

public class PapayaUrlRequest {

  protected URI _uri;
  protected int _requestType;
  protected int _connectionType;
  protected boolean _cacheable;
  protected boolean _requireSid;
  /**
   * Weak so a pending request does not keep its listener alive; getDelegate returns null after the
   * listener is collected.
   */
  protected WeakReference<PapayaUrlConnection.Delegate> _delegateRef;

  public PapayaUrlRequest() {
    _requestType = 0;
    _connectionType = 0;
    _cacheable = false;
    _requireSid = true;
  }

  public PapayaUrlRequest(URI uri, boolean cacheable) {
    _requestType = 0;
    _connectionType = 0;
    _requireSid = true;
    _uri = uri;
    _cacheable = cacheable;
  }

  public URI getUri() {
    return _uri;
  }

  public void setUri(URI uri) {
    this._uri = uri;
  }

  public int getRequestType() {
    return _requestType;
  }

  public void setRequestType(int requestType) {
    this._requestType = requestType;
  }

  public int getConnectionType() {
    return _connectionType;
  }

  public void setConnectionType(int connectionType) {
    this._connectionType = connectionType;
  }

  public boolean isCacheable() {
    return _cacheable;
  }

  public void setCacheable(boolean cacheable) {
    this._cacheable = cacheable;
  }
  
  public boolean isRequireSid () {
    return _requireSid;
  }
  
  public void setRequireSid (boolean requireSid) {
    this._requireSid = requireSid;
  }

  public void setDelegate(PapayaUrlConnection.Delegate delegate) {
    if (delegate == null) {
      _delegateRef = null;
    } else {
      _delegateRef = new WeakReference<PapayaUrlConnection.Delegate>(delegate);
    }
  }

  public PapayaUrlConnection.Delegate getDelegate() {
    return _delegateRef != null ? _delegateRef.get() : null;
  }

  @Override
  public String toString() {
    // The session flag and the delegate are not included in this text.
    return "PapayaUrlRequest{" + "_uri=" + _uri + ", _requestType=" + _requestType + ", _connectionType="
        + _connectionType + ", _cacheable=" + _cacheable + '}';
  }

}
