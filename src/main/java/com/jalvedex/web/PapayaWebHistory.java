/*
 * Holds one history page's URI and title, both set in the constructor; the class offers no way to
 * change them.
 */
package com.jalvedex.web;

import java.net.URI;

/**
 * One page of the web view's history.
 */
public class PapayaWebHistory {
    private URI _uri;
    private String _title;

    public PapayaWebHistory(URI uri, String title) {
        _uri = uri;
        _title = title;
    }

    public URI getUri() {
        return _uri;
    }

    public String getTitle() {
        return _title;
    }
}
