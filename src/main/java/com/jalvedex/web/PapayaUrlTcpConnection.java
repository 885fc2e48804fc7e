/*
 * Connection type whose own methods do nothing: sendRequest and cancel both have empty bodies.
 */
package com.jalvedex.web;

public class PapayaUrlTcpConnection extends PapayaUrlConnection {

  public PapayaUrlTcpConnection(PapayaUrlRequest request) {
    super(request);
  }

  public PapayaUrlTcpConnection(PapayaUrlRequest request, PapayaUrlConnection.Delegate delegate) {
    super(request, delegate);
  }

  public void sendRequest() {

  }

  public void cancel() {
  }
}
