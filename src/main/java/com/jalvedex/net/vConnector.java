/*
 * Defines the abstract connection contract, the connection-state values returned by state(), and
 * the transport constants; getConnecter is the factory.
 */
package com.jalvedex.net;

public abstract class vConnector {	
	/**
	 * Ignores prot and returns a new vSocketConnector every time.
	 */
	public static vConnector getConnecter(int prot) {
			return new vSocketConnector();
	}

	protected boolean shouldaskretry = false;
	public final static int SOCKET = 0;
	/**
	 * CLOSED, CONNECTING, CONNECTED and CLOSING are the values state() returns.
	 */
	public final static int CLOSED = 0;
	public final static int CONNECTING = 1;
	public final static int CONNECTED = 2;
	public final static int CLOSING = 3;
	public final static int HTTP_CMNET = 2;
	public final static int HTTP_CMWAP = 3;
	public final static int SOCKET_HTTP_CMWAP = 4;
	
	public abstract void connect(String host, int port);
	public abstract int state();
	public abstract boolean send(Object msgs);
	public abstract byte[] recv();
	public abstract void close();
}
