/*
 * Runs one HTTP GET for a request on whichever thread calls run, using a client that must first be
 * given through setClient. A 200 response has its body read into _data before the connection's own
 * delegate is told the fetch finished. Any other status, or an exception, reports failure and
 * aborts the request. Both the client and, on cancel, the request method are cleared, so a later
 * run only logs an error.
 */
package com.jalvedex.web;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LogUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class PapayaUrlHttpConnection extends PapayaUrlConnection implements Runnable {
  private HttpRequestBase _requestMethod;
  private HttpClient _client;

  public PapayaUrlHttpConnection(PapayaUrlRequest request) {
    this(request, null);
  }

  public PapayaUrlHttpConnection(PapayaUrlRequest request, Delegate delegate) {
    super(request, delegate);
    // The GET is built once here from the request's URI.
    _requestMethod = new HttpGet(request.getUri());
  }

  public HttpClient getClient() {
    return _client;
  }

  public void setClient(HttpClient client) {
    this._client = client;
  }

	public void run()
	{
		HttpRequestBase requestMethod = _requestMethod; // cancel() may clear the field meanwhile
		if (_client != null && requestMethod != null)
		{
			try
			{
				PapayaUrlRequest request = _request;
				LogUtils.d("fetch %s", request);
				// Requests that need a session add the papaya-sid header from the global session
				// before executing.
				if (request.isRequireSid())
				{
					if (EntryActivity.papaya.sessionid == null)
					{
						LogUtils.e("sid should NOT be null");
					}
					requestMethod.addHeader("papaya-sid", EntryActivity.papaya.sessionid);
				}
				HttpResponse response = _client.execute(requestMethod);
				int statusCode = response.getStatusLine().getStatusCode();
				// The delegate is looked up after the response arrives, so a delegate set during
				// the fetch still gets the result.
				Delegate delegate = getDelegate();
				if (statusCode == HttpStatus.SC_OK)
				{
					HttpEntity entity = response.getEntity();
					// _data is filled before connectionFinished, so the delegate can read it
					// through getData.
					_data = IOUtils.dataFromStream(entity.getContent());
					LogUtils.d("get html data %d, %s", _data.length, request);
					if (delegate != null) delegate.connectionFinished(this);
				} else
				{
					LogUtils.w("get html failed %s", request);
					if (delegate != null) delegate.connectionFailed(this, statusCode);
					// Aborting releases the connection after a non-200 response whose body was
					// never read.
					requestMethod.abort();
				}
			} catch (Exception e)
			{
				LogUtils.w(e, "http connection failed");
				Delegate delegate = getDelegate();
				// -1 stands in for the status code when no HTTP status was received.
				if (delegate != null) delegate.connectionFailed(this, -1);
				requestMethod.abort();
			}
			// Cleared after every attempt, so the connection fetches only once unless setClient is
			// called again.
			_client = null;
		} else
		{
			LogUtils.e("HttpClient is null or the request was cancelled");
		}
	}

	public void cancel()
	{
		if (_requestMethod != null)
		{
			_requestMethod.abort();
			_requestMethod = null;
		}
	}
}
