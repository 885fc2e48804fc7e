/*
 * Keeps a non-blocking TCP connection that carries length-prefixed messages, with I/O on a
 * background thread. connect opens the channel and starts run, whose selector loop reads a 4-byte
 * big-endian length and then that many body bytes into recvbuffer, and writes out sendbuffer when
 * the socket is writable. send serializes an object with util.dumps and queues the header and the
 * body; recv pops the oldest message. state and running are shared between caller threads and the
 * loop thread.
 */
package com.jalvedex.net;

import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Vector;

public class vSocketConnector extends vConnector implements Runnable {
	protected String host;
	protected int port;
	/**
	 * Filled by run with complete message bodies in arrival order, and drained from the front by
	 * recv.
	 */
	protected Vector<byte[]> recvbuffer = new Vector<byte[]>();
	/**
	 * Holds alternating length headers and bodies; run removes an element only once it is fully
	 * written.
	 */
	protected Vector<ByteBuffer> sendbuffer = new Vector<ByteBuffer>();
	/**
	 * Written by both the caller and the loop thread; the loop stops when this is no longer
	 * CONNECTED.
	 */
	protected int state = CLOSED;
	private SocketChannel conn;
	protected boolean running = false;
	
	public void connect(String host, int port) {
		// close sets CLOSING, and the old loop notices within one select timeout; spinning on
		// running keeps two loop threads from sharing conn.
		close();
		while (running) {
			//wait the thread to make sure it's closed
		}
		this.host = host;
		this.port = port;
		state = CONNECTING;
		// state is CONNECTED before the thread starts, so the loop condition in run holds.
		if (_connect()) { 
			state = CONNECTED;
			new Thread(this).start();			
		}
		else {
			state = CLOSED;
		}
	}
	
	public int state() {
		return state;
	}
	
	public byte[] recv() {
		// Returns null when not connected, even if messages are queued.
		if (state != CONNECTED) {
			return null;
		}
		
		byte[] ret = null;
		try {
			ret = (recvbuffer.size()==0?null:recvbuffer.remove(0));
		} catch (Exception e) {}
		
		return ret;
	}
	
	public void close() {
		// Only moves the state to CLOSING; run sets CLOSED when its loop ends.
		if (state==CLOSED) return;
		try {
			state = CLOSING;
			_close();
			recvbuffer.removeAllElements();
			sendbuffer.removeAllElements();
			host = null;
		} catch (Exception e) {
		}
	}
	
	protected boolean _connect() {
		try {
		    conn = SocketChannel.open();
		    conn.configureBlocking(false);
		    conn.connect(new InetSocketAddress(host, port));
		    int cnt =0;
		    // Polls finishConnect every 100 ms for about 150 tries, roughly 15 s, before giving
		    // up.
		    while (!conn.finishConnect() && cnt++ < 150) {
		       	Thread.sleep(100);
		    }

		    if (conn.isConnected()) return true;
		    
		} catch (SecurityException e) {
        } catch (Exception e) {
		}
		// A timeout or any failure closes the channel and returns false.
		try {
			conn.close();
		} catch (Exception e) {
		}

		return false;
	}
	
	public void run() {
		running = true;
		int idlecnt = 0;
		state = CONNECTED;
	    
		Selector sel = null;
	    // Reused for every message; readbody being null means the loop is still in the header
	    // phase.
	    ByteBuffer readheader = ByteBuffer.allocate(4);
	    ByteBuffer readbody = null;
	    readheader.order(ByteOrder.BIG_ENDIAN);

	    try {		    
	    	sel = Selector.open();
	    	SelectionKey key = conn.register(sel, SelectionKey.OP_READ);
	    	while (state == CONNECTED) {
	    		// errors inside one round are logged and the loop goes on
	    		try {
		    		if (!conn.isConnected()) {
		    			state = CLOSING;
		    			break;
		    		}			    		
		    		//we always want to check out the read ops
		    		key.interestOps(SelectionKey.OP_READ | (sendbuffer.size()>0?SelectionKey.OP_WRITE:0));
		    		// The 1 s timeout lets state changes and idle counting move on without
		    		// traffic.
		    		sel.select(1000);
		    		if (!key.isValid()) {
		    			try {
		    				LogUtils.w("invalid key");
		    				key.cancel();
		    				if (conn!=null) conn.close();
		    			} catch (Exception e) {
		    				e.printStackTrace();
		    			}
	    				state = CLOSING;
	    				continue;
		    		}
		    		int readyOps = key.readyOps();
		    		idlecnt++;
		    		
		    		if ((readyOps & SelectionKey.OP_READ) > 0) {
		    			int readLen = 0;
		    			if (readbody==null) {
		    				try {
		    					readLen = conn.read(readheader);
		    				} catch (Exception e) {
		    					e.printStackTrace();
		    					readLen = -1;
		    				}
		    			}
		    			else {
		    				try {
		    					readLen = conn.read(readbody);
		    				} catch (Exception e) {
		    					e.printStackTrace();
		    					readLen = -1;
		    				}
		    			}
		    			
		    			// -1 means end of stream or a caught read exception.
		    			if (readLen<0) {
		    				try {
		    					LogUtils.w("read failed ret=%d, closing the channel", readLen);
		    					conn.close();
		    				} catch (Exception e) {
		    					e.printStackTrace();
		    				}	    				
		    				state = CLOSING;
		    				continue;
		    			}
		    			if (readLen>0) {
		    				idlecnt=0;
			    			
			    			// The header is complete. It is rewound, read, and rewound again so
			    			// the next header fills from position 0. For example, bytes 00 00 01
			    			// 00 give msglen 256. A length of 0 gives an empty body that the check
			    			// below queues in the same round.
			    			if (!readheader.hasRemaining()) {
			    				((Buffer) readheader).rewind();
			    				int msglen = readheader.getInt();
			    				((Buffer) readheader).rewind();
			    				if (msglen < 0) {
			    					LogUtils.w("invalid message length %d, closing the channel", msglen);
			    					try {
			    						conn.close();
			    					} catch (Exception e) {
			    						e.printStackTrace();
			    					}
			    					state = CLOSING;
			    					continue;
			    				}
			    				try {
			    					readbody = ByteBuffer.allocate(msglen);
			    				} catch (OutOfMemoryError e) {
			    					LogUtils.w("cannot allocate message of length %d, closing the channel", msglen);
			    					try {
			    						conn.close();
			    					} catch (Exception ex) {
			    						ex.printStackTrace();
			    					}
			    					state = CLOSING;
			    					continue;
			    				}
			    			}
			    			
			    			if (readbody!=null && !readbody.hasRemaining()) {
			    				recvbuffer.add(readbody.array());
			    				readbody = null;
			    			}
		    			}
		    		}
		    		
		    		// Writes only the front buffer each round; after a partial write, that buffer
		    		// stays at the front with its position advanced.
		    		if ((readyOps & SelectionKey.OP_WRITE)>0 && sendbuffer.size()>0) {
		    			idlecnt=0;
		    			ByteBuffer readyBuffer = sendbuffer.elementAt(0);
		    			try {
		    				conn.write(readyBuffer);
		    			} catch (Exception e) {
		    				state = CLOSING;
		    			}
						if (!readyBuffer.hasRemaining()) {
							sendbuffer.remove(0);
						}
		    		}
		    		
		    		// This runs after 60 rounds with no reads or writes, which is about 60 s if
		    		// every select times out. It queues the keepalive message [9999].
		    		if (idlecnt>=30*2) {
		    			idlecnt=0;
		    			LogUtils.d("send idle");
		    			Vector<Integer> tmp = new Vector<Integer>();
		    			tmp.add(9999);
		    			send(tmp);
		    		}
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
	    	}
	    	
	    	sel.close();
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    
	    // Reached whether the loop ended normally or by exception; closing an already closed
	    // selector has no effect.
	    try {			    
		    if (sel!=null) sel.close();
		    if (conn!=null) conn.close();
	    } catch (IOException e) {
	    	e.printStackTrace();
	    }
	    
	    // Only here does state become CLOSED; clearing running then releases the wait in connect.
	    state = CLOSED;
	    running = false;
	}
	
	public boolean send(Object msgs) {
		if (state() == CLOSED) {
			// Reconnects with the stored host and port before queuing.
			connect(this.host, this.port);
		}
		
		boolean ret = false;
		if (msgs==null) {
			// A null message only reports whether anything is still queued.
			ret = (sendbuffer.size()>0);
		}
		else		{
			byte[] msg = util.dumps(msgs);
			// The 4-byte big-endian body length matches what run parses; for example, a 300-byte
			// body gives 00 00 01 2C. The rewind makes the write start at position 0.
			ByteBuffer header = ByteBuffer.allocate(4);
			header.order(ByteOrder.BIG_ENDIAN);
			header.putInt(msg.length);
			((Buffer) header).rewind();

			sendbuffer.addElement(header);
			sendbuffer.addElement(ByteBuffer.wrap(msg));
			ret = true;
		}
		
		return ret;
	}
	
	protected void _close() {
		try {
			LogUtils.w("start closing...");
			// Close errors are logged and swallowed, and conn is then left unchanged.
			conn.close();
			conn = null;
			LogUtils.w("end closing.");
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.e(e, "failed to close connection");
		}
	}
}
