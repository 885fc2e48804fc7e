/*
 * Serves web resources from three places: a private on-disk cache whose file names are MD5 hashes
 * of absolute URI strings, bundled assets listed in web-resources.lst, and the network. Callers
 * queue PapayaUrlRequest objects. A poll thread started by doInitCache wakes every 500 ms and
 * takes requests off the queue, answering each from its cache file when one exists and otherwise
 * handing it to an HTTP connection run on a fixed thread pool that shares one HttpClient.
 * Connections report back through connectionFinished, which saves cacheable data, or
 * connectionFailed, and both drop the connection from the in-flight lists. One reentrant lock
 * guards the queue and those lists, while createLocalRefHtml and the lookup helpers turn
 * cache-scheme references into content URIs, file descriptors or queued downloads.
 */
package com.jalvedex.web;

import android.content.Context;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.base.PapayaStorageCache;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.PapayaFileDescriptor;
import com.jalvedex.utils.WebUtils;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class PapayaWebCache extends PapayaStorageCache implements PapayaUrlConnection.Delegate, Runnable {
	/**
	 * Poll thread running run(); it is set to null by doClose but not joined, and it stops on its
	 * own once _closed is seen.
	 */
	private Thread _pollThread;
	private HttpClient _httpClient;
	private ThreadPoolExecutor _httpService;
	/**
	 * Guards _requestQueue, _httpConnections and _tcpConnections. It must be reentrant:
	 * cacheContentUri and cachedFD call cachedFile while already holding it, and so does the poll
	 * loop.
	 */
	private final Lock _lock = new ReentrantLock();
	/**
	 * Asset paths read from web-resources.lst. Lookups compare them with normalizeBundleUri
	 * output, so an entry only matches in that ASSETS_WEB/path form.
	 */
	private HashSet<String> _assets = new HashSet<String>(2000);
	/**
	 * Pending requests, served from the head. insertRequest(s) put requests at the front and
	 * appendRequest(s) put them at the back.
	 */
	private LinkedList<PapayaUrlRequest> _requestQueue = new LinkedList<PapayaUrlRequest>();
	/**
	 * In-flight HTTP connections. The poll loop keeps at most K_HTTP_CONNECTION_MAX of them, and
	 * the callbacks remove finished or failed ones to free slots.
	 */
	private ArrayList<PapayaUrlHttpConnection> _httpConnections = new ArrayList<PapayaUrlHttpConnection>(4);
	private ArrayList<PapayaUrlTcpConnection> _tcpConnections = new ArrayList<PapayaUrlTcpConnection>(4);
	
	/**
	 * Read by the poll loop. When true, the HTTP pass skips any request that is not
	 * CONNECTION_HTTP and a second pass feeds CONNECTION_TCP requests to TCP connections. When
	 * false, every queued request goes to the HTTP pass.
	 */
	public static boolean encapsuleHttpInTcp() {
		return false;
	}
	
	public PapayaWebCache(String cacheDirName, Context context) {
		super(cacheDirName, context);
	}
	
	@Override
	protected void prepareCacheDir() {
		// The asset list is loaded here, before doInitCache starts the poll thread, so lookups
		// made from the first queued request on already see the bundle.
		_cacheDir = _context.getDir(_cacheDirName, Context.MODE_PRIVATE);
		LogUtils.d("collect assets");
		collectAssets();
		LogUtils.d("assets %d", _assets.size());
	}
	
	@Override
	protected boolean doInitCache() {
		// setup must run before the thread starts, because run() uses _httpClient and _httpService
		// as soon as it pulls a request.
		setup();
		_pollThread = new Thread(this);
		_pollThread.setName("PapayaWebCache Poll");
		_pollThread.start();
		LogUtils.d("finish cache init");
		return true;
	}
	
	@Override
	protected String keyToStoreName(String key) {
		// Uses the same MD5 naming that cachedFile applies to a URI string.
		return IOUtils.md5(key);
	}
	
	@Override
	protected void doClose() {
		// Clearing the delegates on each HTTP connection and its request keeps late callbacks from
		// pool threads from reaching callers after close.
		for(int i = 0; i < _httpConnections.size(); i++) {
			PapayaUrlHttpConnection conn = _httpConnections.get(i);
			try{ conn.setDelegate(null); } catch(Exception ex) { ex.printStackTrace(); }
			try{ conn.getRequest().setDelegate(null); } catch(Exception ex) { ex.printStackTrace(); }
		}
		_httpConnections.clear();
		try {
			// shutdownNow interrupts pool threads that are still running connections and drops
			// tasks that have not started.
			if (_httpService != null)
				_httpService.shutdownNow();
			_httpService = null;
		}catch (Exception e) { LogUtils.w(e,"failed to shutdown the httpservice"); }
		try {
			if (_httpClient != null)
				_httpClient.getConnectionManager().shutdown();
			_httpClient = null;
		}catch (Exception e) { LogUtils.w(e,"failed to shutdown the connection manager"); }
		_pollThread = null;
		LogUtils.w("WebCache closed");
	}
	
	private void setup() {
        // Create and initialize HTTP parameters
        HttpParams params = new BasicHttpParams();
        // The per-route limit, the total limit and the pool size all use K_HTTP_CONNECTION_MAX, so
        // every connection the poll loop submits can get both a thread and a socket.
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRoute() {
			@Override
			public int getMaxForRoute(HttpRoute route) {
				return WebConstants.K_HTTP_CONNECTION_MAX;
			}
        });
        ConnManagerParams.setMaxTotalConnections(params, WebConstants.K_HTTP_CONNECTION_MAX);
        // This is the time allowed for waiting on a free connection from the manager's pool.
        ConnManagerParams.setTimeout(params, WebConstants.K_HTTP_CONNECTION_TIMEOUT);
        
        // Create and initialize scheme registry 
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Only plain http on port 80 is registered with this client.
        schemeRegistry.register(new Scheme("http", new PlainSocketFactory(), 80));
        
        // Create an HttpClient with the ThreadSafeClientConnManager.
        // This connection manager must be used if more than one thread will
        // be using the HttpClient.
        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        _httpClient = new DefaultHttpClient(cm, null);
        // The cast holds because Executors.newFixedThreadPool returns a ThreadPoolExecutor.
        _httpService = (ThreadPoolExecutor)Executors.newFixedThreadPool(WebConstants.K_HTTP_CONNECTION_MAX);
	}
	
	public void appendRequest(PapayaUrlRequest request) {
		_lock.lock();
		try {
			_requestQueue.add(request);
		}finally {
			_lock.unlock();
		}
	}
	
	public void appendRequests(Collection<PapayaUrlRequest> requests) {
		_lock.lock();
		try {
			// Null entries are skipped, and the order of the collection is kept at the tail of the
			// queue.
			for(PapayaUrlRequest req : requests.toArray(new PapayaUrlRequest[requests.size()])) {
				if (req != null)
					_requestQueue.addLast(req);
			}
		}finally {
			_lock.unlock();
		}
	}
	
	public void insertRequest(PapayaUrlRequest request) {
		_lock.lock();
		try {
			_requestQueue.add(0, request);
		}finally {
			_lock.unlock();
		}
	}
	
	public void insertRequests(Collection<PapayaUrlRequest> requests) {
		_lock.lock();
		try {
			PapayaUrlRequest[] array = requests.toArray(new PapayaUrlRequest[requests.size()]);
			int count = 0;
			// Walking backwards with addFirst keeps the caller's order at the head. For [a, b, c]
			// it adds c, then b, then a, so the queue starts a, b, c.
			for(int i = array.length-1; i >= 0; i--) {
				PapayaUrlRequest req = array[i];
				if (req != null) {
					_requestQueue.addFirst(req);
					count++;
				}
			}
			LogUtils.d("%d requests", count);
		}finally {
			_lock.unlock();
		}
	}
	
	/**
	 * Reports whether a request for the URI is queued or in flight over HTTP or TCP. Queued
	 * requests are compared with uri.equals, so a queued request with a null URI does not throw.
	 */
	public boolean existInQueue(URI uri) {
		_lock.lock();
		try {
			int i;
			for(i = 0; i < _httpConnections.size(); i++)
				if (_httpConnections.get(i).getRequest().getUri().equals(uri))
					return true;
			for(i = 0; i < _tcpConnections.size(); i++)
				if (_tcpConnections.get(i).getRequest().getUri().equals(uri))
					return true;
			for(i = 0; i < _requestQueue.size(); i++)
				if (uri.equals(_requestQueue.get(i).getUri()))
					return true;
		}finally {
			_lock.unlock();
		}
		return false;
	}
	
	public boolean removeRequest(PapayaUrlRequest request) {
		if (request == null)
			return false;
		
		_lock.lock();
		try {
			// The queue is searched with equals, while the in-flight lists below are searched by
			// identity.
			if (_requestQueue.contains(request)) {
				_requestQueue.remove(request);
				return true;
			}else {
				int i;
				for(i = 0; i < _httpConnections.size(); i++)
					if (_httpConnections.get(i).getRequest() == request) {
						// This only drops the connection from the list. Nothing here stops a
						// connection that was already submitted, and its later callback then finds
						// nothing to remove.
						_httpConnections.remove(i);
						return true;
					}
				for(i = 0; i < _tcpConnections.size(); i++)
					if (_tcpConnections.get(i).getRequest() == request) {
						_tcpConnections.remove(i);
						return true;
					}
			}
			return false;
		}finally {
			_lock.unlock();
		}
	}
	
	/**
	 * Rewrites each cache-scheme reference in html into a content URI when the cache or bundle
	 * already has the resource. Otherwise it writes the network URL and, for file-scheme misses,
	 * queues a download. Returns an empty string for empty html or a base that is not a valid URL.
	 */
	public String createLocalRefHtml(String html, URI baseUri, boolean absoluteUri, boolean requireSid) {
		if(html == null || html.length() == 0) {
			LogUtils.w("empty html content");
			return "";
		}
		URL baseUrl;
		try {
			baseUrl = baseUri.toURL();
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			return "";
		}
		StringBuilder sb = new StringBuilder(html.length());
		int index = html.indexOf(WebConstants.PROTOCOL_CACHE_PREFIX);
		int pos = 0;
		// pos marks the end of what has been copied into sb. Text between references is appended
		// at the top of each pass, and the tail after the loop.
		for(; index != -1; index = html.indexOf(WebConstants.PROTOCOL_CACHE_PREFIX, index + 1)) {
			sb.append(html, pos, index);
			pos = index;
			int quoteIndex = html.indexOf('"', index+1);
			// With no closing quote, pos stays at index, so the unclosed reference and everything
			// after it are copied unchanged later on.
			if (quoteIndex == -1)
				continue;
			pos = quoteIndex + 1;
			// The URL starts one character after the match. The text from index through the
			// closing quote is replaced below by a quoted target.
			String papayaUrlString = html.substring(index + 1, quoteIndex);
			int schemeIndex = papayaUrlString.indexOf("://");
			// A reference with no "://" is copied as it was.
			if (schemeIndex == -1) {
				sb.append(html, index, pos);
				continue;
			}
			String scheme = papayaUrlString.substring(0, schemeIndex);
			String relativeUrlString = papayaUrlString.substring(schemeIndex + 3);
			
			try {
				URL url = new URL(baseUrl, relativeUrlString);
				String url_ = url.toString();
				if (WebConstants.PROTOCOL_CACHE_FILE.equals(scheme)) {
					String contentUri = cacheOrBundleContentUri(url_, relativeUrlString);
					if(contentUri != null) {
						sb.append('"').append(contentUri).append('"');
					}else {
						// The request is cacheable, so the finished download is saved under the
						// absolute URL and the next rewrite finds it through
						// cacheOrBundleContentUri.
						PapayaUrlRequest req = new PapayaUrlRequest(url.toURI(), true);
						req.setRequireSid(requireSid);
						// Script files are marked for TCP, which only changes their routing when
						// encapsuleHttpInTcp() is true.
						if (relativeUrlString.endsWith(".js"))
							req.setConnectionType(WebConstants.CONNECTION_TCP);
						appendRequest(req);
						LogUtils.v("add request %s relativeUrlString %s", req, relativeUrlString);
						sb.append('"').append(absoluteUri ? url_ : relativeUrlString).append('"');
					}
				}else if(WebConstants.PROTOCOL_CACHE_BUNDLE.equals(scheme)) {
					String contentUri = bundleContentUri(relativeUrlString);
					if (contentUri != null)
						sb.append('"').append(contentUri).append('"');
					else
						sb.append('"').append(absoluteUri ? url_ : relativeUrlString).append('"');
				}else if(WebConstants.PROTOCOL_CACHE_CSS.equals(scheme)) {
					LogUtils.e("papaya_cache_css is not supported");
					sb.append('"').append(absoluteUri ? url_ : relativeUrlString).append('"');
				}else {
					LogUtils.e("unknown papaya_cache scheme: "+scheme);
					// Unknown schemes leave the original text, including its quote, in the output.
					sb.append(html, index, pos);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// On any exception the loop stops, and only the text after the current reference's
				// closing quote is appended.
				break;
			}
		}
		if (pos < html.length())
			sb.append(html, pos, html.length());
		return sb.toString();
	}
	
	/**
	 * The file name is the MD5 of the absolute URI string under _cacheDir. With checkExist false,
	 * a File is returned even when nothing is stored there.
	 */
	public File cachedFile(String absoluteUriString, boolean checkExist) {
		_lock.lock();
		try {
			String filename = IOUtils.md5(absoluteUriString);
			File f = new File(_cacheDir, filename);
			if (checkExist && !f.exists())
				f = null;
			return f;
		}finally {
			_lock.unlock();
		}
	}
	
	public String cacheContentUri(String absoluteUriString) {
		_lock.lock();
		try {
			File file = cachedFile(absoluteUriString, true);
			if (file == null)
				return null;
			return WebConstants.CONTENT_WEB_CACHE_PREFIX + file.getName();
		}finally {
			_lock.unlock();
		}
	}
	
	public PapayaFileDescriptor cachedFD(String absoluteUriString) {
		_lock.lock();
		try {
			File file = cachedFile(absoluteUriString, true);
			if (file == null)
				return null;
			return new PapayaFileDescriptor(file);
		}finally {
			_lock.unlock();
		}
	}
	
	/**
	 * For "../img/./a.png" the parts are "..", "img", "." and "a.png", giving
	 * ASSETS_WEB/img/a.png. A ".." is skipped rather than removing the part before it, so
	 * "a/../b.png" becomes ASSETS_WEB/a/b.png.
	 */
	public static String normalizeBundleUri(String relativeUriString) {
		if (relativeUriString.contains("/")) {
			// parse and drop all ".." and "."
			String[] parts = relativeUriString.split("/");
			StringBuilder sb = new StringBuilder(relativeUriString.length());
			sb.append(PapayaConfig.ASSETS_WEB).append('/');
			int length = parts.length;
			for(int i = 0; i < length; i++) {
				String p = parts[i];
				if (p.equals("..") || p.equals("."))
					continue;
				sb.append(p);
				if (i < length-1) sb.append('/');
			}
			return sb.toString();
		}else {
			return PapayaConfig.ASSETS_WEB + "/" + relativeUriString;
		}
	}
	
	public String bundleContentUri(String relativeUriString, boolean strict) {
		String filename = bundleFilename(relativeUriString, strict);
		if (filename != null)
			return WebConstants.CONTENT_WEB_BUNDLE_PREFIX + filename;
		else
			return null;
	}
	
	/**
	 * strict only controls whether a miss is logged. Either way, a path missing from _assets
	 * yields null.
	 */
	public String bundleFilename(String relativeUriString, boolean strict) {
		String filename = normalizeBundleUri(relativeUriString);
		boolean inBundle = _assets.contains(filename);
		if (!inBundle) {
			if (strict)
				LogUtils.d("not found in bundle %s", relativeUriString);
			filename = null;
		}
		return filename;
	}
	
	public String bundleContentUri(String relativeUriString) {
		return bundleContentUri(relativeUriString, true);
	}
	
	/**
	 * The descriptor is built from the normalized asset path, not from a cache file.
	 */
	public PapayaFileDescriptor bundleFD(String relativeUriString) {
		String filename = bundleFilename(relativeUriString, false);
		if (filename != null)
			return new PapayaFileDescriptor(filename);
		else
			return null;
	}
	
	/**
	 * The cache is tried first, so a downloaded copy wins over the bundled one. The bundle
	 * fallback does not log misses.
	 */
	public String cacheOrBundleContentUri(String absoluteUriString, String relativeUriString) {
		String tmp = cacheContentUri(absoluteUriString);
		if (tmp != null)
			return tmp;
		else
			return bundleContentUri(relativeUriString, false);
	}
	
	public String relativeUriFromPapayaUri(String papayaUri) {
		int index = papayaUri.indexOf("://");
		if (index == -1)
			return papayaUri;
		else
			return papayaUri.substring(index + 3);
	}
	
	/**
	 * The result is either an MD5 cache file name or an ASSETS_WEB-prefixed asset path, or null
	 * when the bundle has no match.
	 */
	public String cacheOrBundleFilename(String absoluteUriString, String relativeUriString) {
		File file = cachedFile(absoluteUriString, false);
		String filename;
		if(!file.exists()) {
			filename = bundleFilename(relativeUriString, false);
		}else {
			filename = file.getName();
		}
		return filename;
	}
	
	public PapayaFileDescriptor cacheOrBundleFD(String absoluteUriString, String relativeUriString) {
		PapayaFileDescriptor fd = cachedFD(absoluteUriString);
		if (fd == null) {
			fd = bundleFD(relativeUriString);
		}
		return fd;
	}
	
	/**
	 * Returns a content URI when the resource is local. Otherwise it points req, if given, at the
	 * network URL: cacheable only for the file scheme, and not cacheable for bundle misses and
	 * scheme-less URIs. Unsupported schemes and malformed URLs return null and leave req
	 * untouched.
	 */
	public String contentUriFromPapayaUri(String papayaUri, URI baseURI, PapayaUrlRequest req) {
		String retval = null;
		int index = papayaUri.indexOf("://");
		if(index == -1) {
			URI uri = WebUtils.createURI(papayaUri, baseURI);
			if (uri != null) {
				if (req != null) {
					req.setUri(uri);
					req.setCacheable(false);
				}
			}else {
				LogUtils.w("malformed url %s, base %s", papayaUri, baseURI);
			}
		}else {
			String scheme = papayaUri.substring(0, index);
			String relativeUrlString = papayaUri.substring(index+3);
			if (WebConstants.PROTOCOL_CACHE_BUNDLE.equals(scheme)) {
				retval = bundleContentUri(relativeUrlString, true);
				if(retval == null) {
					URI uri = WebUtils.createURI(relativeUrlString, baseURI);
					if(uri != null) {
						if (req != null) {
							req.setUri(uri);
							req.setCacheable(false);
						}
					}else {
						LogUtils.w("malformed url %s, base %s", relativeUrlString, baseURI);
					}
				}
			}else if(WebConstants.PROTOCOL_CACHE_FILE.equals(scheme)) {
				URI uri = WebUtils.createURI(relativeUrlString, baseURI);
				if(uri != null) {
					retval = cacheOrBundleContentUri(uri.toString(), relativeUrlString);
					if(retval == null && req != null) {
						req.setUri(uri);
						req.setCacheable(true);
					}
				}else {
					LogUtils.w("malformed url %s, base %s", relativeUrlString, baseURI);
				}
			}else {
				LogUtils.w("unsupported scheme %s, %s", scheme, papayaUri);
			}
		}
		return retval;
	}
	
	/**
	 * Follows the same rules as contentUriFromPapayaUri but returns a descriptor. A plain http URI
	 * only sets req's URI and leaves its cacheable flag as it was. A file URI is opened directly
	 * after removing as many leading characters as CONTENT_WEB_BUNDLE_PREFIX has.
	 */
	public PapayaFileDescriptor fdFromPapayaUri(String papayaUri, URI baseURI, PapayaUrlRequest req) {
		PapayaFileDescriptor fd = null;
		int index = papayaUri.indexOf("://");
		if(index == -1) {
			URI uri = WebUtils.createURI(papayaUri, baseURI);
			if (uri != null) {
				if (req != null) {
					req.setUri(uri);
					req.setCacheable(false);
				}
			}else {
				LogUtils.w("malformed url %s, base %s", papayaUri, baseURI);
			}
		}else {
			String scheme = papayaUri.substring(0, index);
			String relativeUrlString = papayaUri.substring(index+3);
			if (WebConstants.PROTOCOL_CACHE_BUNDLE.equals(scheme)) {
				fd = bundleFD(relativeUrlString);
				if (fd == null) {
					URI uri = WebUtils.createURI(relativeUrlString, baseURI);
					if(uri != null) {
						if (req != null) {
							req.setUri(uri);
							req.setCacheable(false);
						}
					}else {
						LogUtils.w("malformed url %s, base %s", relativeUrlString, baseURI);
					}
				}
			}else if(WebConstants.PROTOCOL_CACHE_FILE.equals(scheme)) {
				URI uri = WebUtils.createURI(relativeUrlString, baseURI);
				if(uri != null) {
					fd = cacheOrBundleFD(uri.toString(), relativeUrlString);
					if(fd == null && req != null) {
						req.setUri(uri);
						req.setCacheable(true);
					}
				}else {
					LogUtils.w("malformed url %s, base %s", relativeUrlString, baseURI);
				}
			}else if("http".equals(scheme)) {
				if (req != null)
					req.setUri(WebUtils.createURI(papayaUri, baseURI));
			}else if ("file".equals(scheme)) {
				fd = new PapayaFileDescriptor(papayaUri.substring(WebConstants.CONTENT_WEB_BUNDLE_PREFIX.length()));
			}else {
				LogUtils.w("unsupported scheme %s, %s", scheme, papayaUri);
			}
		}
		return fd;
	}
	
	/**
	 * If the list cannot be read, the exception is only printed and _assets stays empty, so every
	 * bundle lookup returns null.
	 */
	private void collectAssets() {
		InputStream is = null;
		try {
			is = _context.getAssets().open("web-resources.lst");
			IOUtils.linesFromStream(is, _assets);
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public void connectionFailed(PapayaUrlConnection connection, int errorCode) {
		// The lists are updated under the lock, but the failure is fired after unlocking, so the
		// request's delegate runs without holding the lock.
		_lock.lock();
		try {
			LogUtils.w("connection failed %d, %s", errorCode, connection);
			_httpConnections.remove(connection);
			_tcpConnections.remove(connection);
		}finally {
			_lock.unlock();
		}
		connection.fireConnectionFailedToRequest(errorCode);
	}
	
	@Override
	public void connectionFinished(PapayaUrlConnection connection) {
		// Unlike connectionFailed, saving and the request callback both run while the lock is
		// held, so the poll loop and enqueuing threads wait until the delegate returns.
		_lock.lock();
		try {
			LogUtils.d("connection finished %s", connection);
			byte[] data = connection.getData();
			final PapayaUrlRequest request = connection.getRequest();
			if (data == null) {
				LogUtils.w("null data from %s", request.getUri());
			}else if(request.isCacheable()) {
				// The key is the request URI string, the same string that cachedFile hashes when
				// the poll loop or a lookup checks for a hit.
				saveBytesWithKey(request.getUri().toString(), data);
			}
			connection.fireConnectionFinishedToRequest();
			// The connection stays counted against the HTTP limit until its request has been
			// notified.
			_httpConnections.remove(connection);
			_tcpConnections.remove(connection);
		}finally {
			_lock.unlock();
		}
	}
	
	/**
	 * Each pass takes the lock, starts connections up to the limits, releases the lock and sleeps
	 * 500 ms outside it so other threads can enqueue meanwhile. The loop ends when _closed is set
	 * or EntryActivity.papaya is null. A break inside the try still runs the finally and unlocks.
	 */
	public void run() {
		while(true) {
			if (_closed) break;
			_lock.lock();
			try {
				if (EntryActivity.papaya == null) break;
				// The session id is read once per pass. Requests that need it are skipped but kept
				// queued until it is non-null.
				String sid = EntryActivity.papaya.sessionid;
				if(!_requestQueue.isEmpty()) {
					int index = 0;
					while(_httpConnections.size() < WebConstants.K_HTTP_CONNECTION_MAX && !_requestQueue.isEmpty() && index != -1) {
						PapayaUrlRequest tmpReq = null;
						int requestIndex = -1;
						// Scanning resumes at the last picked index, because removal shifts the
						// next request into that slot. With [A needs sid, B, C] and no sid, B is
						// taken at 1, the queue becomes [A, C], and the next scan starts at 1 and
						// takes C, while A stays.
						for(int i = index; i < _requestQueue.size(); i++) {
							tmpReq = _requestQueue.get(i);
							if (encapsuleHttpInTcp() && tmpReq.getConnectionType() != WebConstants.CONNECTION_HTTP)
								continue;
							if (sid == null && tmpReq.isRequireSid())
								continue;
							index = i;
							requestIndex = i;
							break;
						}
						if (requestIndex == -1) break;
						_requestQueue.remove(requestIndex);
						File file = null;
						// Only cacheable requests are looked up on disk. Non-cacheable ones always
						// go to the network.
						if (tmpReq.isCacheable())
							file = cachedFile(tmpReq.getUri().toString(), true);
						if (file == null) {
							PapayaUrlHttpConnection conn = new PapayaUrlHttpConnection(tmpReq, this);
							conn.setClient(_httpClient);
							_httpConnections.add(conn);
							_httpService.submit(conn);
						}else {
							// A cache hit is delivered right away on the poll thread, under the
							// lock, through a connection that never enters the in-flight lists. A
							// hit whose request has no delegate is removed from the queue with
							// nothing fired.
							if (tmpReq.getDelegate() != null) {
								byte[] data = IOUtils.dataFromFile(file);
								PapayaUrlHttpConnection conn = new PapayaUrlHttpConnection(tmpReq);
								conn.setData(data);
								conn.fireConnectionFinishedToRequest();
							}
						}
					}
					if (encapsuleHttpInTcp()) {
						long now = System.currentTimeMillis();
						// A TCP connection started at time t fails with 408 once now passes t plus
						// K_TCP_CONNECTION_TIMEOUT. Expired connections are removed before the
						// limit is checked, which frees their slots in this same pass.
						long declineTime = now - WebConstants.K_TCP_CONNECTION_TIMEOUT;
						Iterator<PapayaUrlTcpConnection> iter = _tcpConnections.iterator();
						while(iter.hasNext()) {
							PapayaUrlTcpConnection conn = iter.next();
							if (conn.getStartTime() < declineTime) {
								iter.remove();
								conn.fireConnectionFailedToRequest(HttpStatus.SC_REQUEST_TIMEOUT);
							}
						}
						index = 0;
						// Counting restarts from the head for the TCP pass and takes only
						// CONNECTION_TCP requests, capped at K_TCP_REQUEST_MAX in flight.
						while(_tcpConnections.size() < WebConstants.K_TCP_REQUEST_MAX && !_requestQueue.isEmpty() && index != -1) {
							PapayaUrlRequest tmpReq = null;
							int requestIndex = -1;
							for(int i = index; i < _requestQueue.size(); i++) {
								tmpReq =  _requestQueue.get(i);
								if (tmpReq.getConnectionType() != WebConstants.CONNECTION_TCP)
									continue;
								if (sid == null && tmpReq.isRequireSid())
									continue;
								index = i;
								requestIndex = i;
								break;
							}
							if (requestIndex == -1) break;
							_requestQueue.remove(requestIndex);
							File file = null;
							if (tmpReq.isCacheable())
								file = cachedFile(tmpReq.getUri().toString(), true);
							if (file == null) {
								PapayaUrlTcpConnection conn = new PapayaUrlTcpConnection(tmpReq, this);
								// The request is sent before the connection is added to the list,
								// and both happen under the lock.
								conn.sendRequest();
								_tcpConnections.add(conn);
							}else {
								if (tmpReq.getDelegate() != null) {
									byte[] data = IOUtils.dataFromFile(file);
									PapayaUrlTcpConnection conn = new PapayaUrlTcpConnection(tmpReq);
									conn.setData(data);
									conn.fireConnectionFinishedToRequest();
								}
							}
						}
					}
				}
			}catch(Exception ex) {
				// A failure in one pass is logged and the loop goes on to its next pass.
				LogUtils.w(ex,"error occurred in web cache loop");
			}finally {
				_lock.unlock();
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
