/*
 * Runs the client's background network loop: run() connects, then on each pass reads and
 * dispatches at most one server message, ticks the game engine and paces itself to about 50 ms.
 * Outgoing messages go through send(), which packs a command number and its arguments into a
 * Vector. Incoming Vectors go first to handlers added with registerCmds and otherwise to the
 * switch in process_commands. Login runs as a chain of replies: login() sends the device id, reply
 * 10003 picks trylogin or guestlogin, and a successful reply 0 sets the session id, notifies
 * delegates and runs loginsuccess.
 */
package com.jalvedex.base;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;

import com.jalvedex.game.CanvasActivity;
import com.jalvedex.game.GameEngine;
import com.jalvedex.game.PapayaGameWebActivity;
import com.jalvedex.login.PapayaLoginWebActivity;
import com.jalvedex.net.vConnector;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class PapayaThread extends Thread
{
	/**
	 * Gets the whole decoded message, with the command number still at index 0, for each command
	 * it was registered under.
	 */
	public interface CmdHandler {
		public void handleServerResponse(Vector<Object> s);
	}
	
	public static String[] fonttag = { "(~", "~)" };
	public static String[] imgtag = { "[~", "~]" };

	public static String[] ic = { ":)", ":D", ":p", ":(", ":'(", "|-)", ":@", ":s", ":o", ":$", "(y)", "(n)", "(h)", "8o|", "(l)" };

	public vConnector con;
	public String sessionid;
	/**
	 * model and version are sent right after the command number in every login request.
	 */
	public int version = 133, state = 1;
	String host = "game-server.example", pport = "";
	public int model = 6;
	public int userid;
	public String dispname;
	public String svalue;
	public String[] svalue2;
	public int result2;
	public String result, prompt;
	public boolean logout;
	int cmdcount;
	public int w, h;

	int revision = 0;
	Vector gaminvite = new Vector(), lphonec;
	public String phone;
	String aphone, actcode, invphone, newaddr, srname;
	String firstn, last, countrycode;
	protected int cid = -1;
	protected String call1, call2;
	static final int invitetotal = 2;

	public String status;
	public byte[] pass;
	/**
	 * Set while a login or account request awaits its reply, and cleared when the reply arrives or
	 * reconnecting fails.
	 */
	boolean waitcmd = false;
	/**
	 * Ends run()'s loop and makes process_commands return without reading.
	 */
	boolean needquit = false;

	/**
	 * Storage keys for util read, write and del: rmslogin holds [phone, pass], rmsfact holds
	 * [funnyfact], rmsmyface holds [revision, image bytes] and rmsgameguide holds the displayGuide
	 * table.
	 */
	final String rmslogin = "papayaaccount1";
	final String rmsfact = "papayafact";
	final String rmsgameguide = "papayagameguide";
	final String rmsmyface = "papayamyface";

	String funnyfact = "You can go to \"Get free papayas\" to learn how to earn free credits.";
	public int gender = -1;
	public String bday = null;
	public Hashtable<Integer, Integer> displayGuide = new Hashtable<Integer, Integer>();
	/**
	 * Every access locks the map itself, because the network thread looks up handlers while other
	 * code may register them.
	 */
	private HashMap<Integer, CmdHandler> cmdMap = new HashMap<Integer, CmdHandler>(100);
	/**
	 * Weak references keep a listener from staying alive only because it is registered; cleared
	 * entries are pruned in setSessionId.
	 */
	private final ArrayList<WeakReference<SessionIdDelegate>> sessionDelegates = new ArrayList<WeakReference<SessionIdDelegate>>(8);
	public int headrev;
	public Bitmap headimg;
	byte[] getphoto;
	public GameEngine engine = null;

	/**
	 * If a stored fact exists but fails to deserialize or cast, funnyfact becomes empty instead of
	 * keeping the default text.
	 */
	public PapayaThread()
	{
		initres();
		
		if (util.exist(rmsfact))
		{
			byte[] fb = util.read(rmsfact);
			if (fb != null)
			{
				try
				{
					Vector fact = (Vector) util.loads(fb);
					funnyfact = (String) fact.elementAt(0);
				} catch (Exception e) { funnyfact = ""; }
			}
		}
	}

	/**
	 * paused makes the loop only sleep after connecting fails; logged marks a completed login and
	 * decides whether a reconnect logs in again.
	 */
	protected boolean paused = false, logged = false;
	public boolean deviceLogin = false;
	int uiid, sel;
	final int SELECT_IMAGE = 2, PICK_CONTACT_REQUEST = 3, VIEW_CONTACT_REQUEST=4;

	/**
	 * Writes only while logged is true, so nothing is stored before login succeeds or after logout
	 * clears the flag.
	 */
	protected void saverms()
	{
		if (logged)
		{
			Vector fact = new Vector();
			fact.addElement(funnyfact);
			util.write(rmsfact, util.dumps(fact));
		}
	}

	public void saveGameGuide()
	{
		util.write(rmsgameguide, util.dumps(displayGuide));
	}

	/**
	 * Account login: shows dialog 3, which loginsuccess later removes, and sends command 0 with
	 * the stored phone and password bytes.
	 */
	public void trylogin()
	{
		EntryActivity.instance.showDialogOnUiThread(3);
		send(0, model,version,phone,pass,0,null,320);
		waitcmd = true;
	}

	/**
	 * Guest login sends command 10000 with an empty password, and an empty string instead of a
	 * null phone.
	 */
	public void guestlogin()
	{
		EntryActivity.instance.showDialogOnUiThread(3);
		send(10000, model, version, (phone == null) ? "" : phone, "", 0, null, 320);
		waitcmd = true;
	}

	/**
	 * Reconnects after reply 200 and repeats the last login kind, chosen by deviceLogin; if all
	 * connect attempts fail, it clears info and waitcmd so the reconnect message is not left in
	 * place.
	 */
	protected void relogin()
	{
		waitcmd = true;
		info = "Connection lost, try relogging in...";
		if (!connect())
		{
			info = null;
			waitcmd = false;
		}
		else
		{
			if (deviceLogin)
			{
				send(0, model, version, phone, pass, 0, null, 320);
			}
			else
			{
				send(10000, model, version, (phone == null) ? "" : phone, "", 0, null, 320);
			}
		}
	}

	/**
	 * Only the saved phone is restored here; a corrupt record clears both phone and pass. The
	 * device id then goes out as 10003, whose reply chooses the login kind.
	 */
	void login()
	{
		if (util.exist(rmslogin))
		{
			byte[] bb = util.read(rmslogin);
			if (bb != null)
			{
				try
				{
					Vector v = (Vector) util.loads(bb);
					phone = (String) v.get(0);
				} catch (Exception e) { e.printStackTrace(); phone = null; pass = null; }
			}
		}
		send(10003, model, EntryActivity.deviceId);
	}

	void addcmd(int id, String s)
	{
		addcmd(id, s, false);
	}
	/**
	 * A command with the same id, label and order that is still in cmd1 moves to cmd2, so the
	 * existing object is reused; otherwise a new one is added to cmd3. id 9999 gives EXIT, back
	 * overrides it with CANCEL, and only commands without back count toward cmdcount.
	 */
	void addcmd(int id, String s, boolean back)
	{
		if (!back) cmdcount++;
		int j = Command.OK;
		if (id == 9999)
			j = Command.EXIT;
		if (back)
			j = Command.CANCEL;
		for (int i = 0; i < cmd1.size(); i++)
		{
			Command c = (Command) cmd1.elementAt(i);
			if (c.id == id && c.label.equals(s) && c.order == j)
			{
				cmd1.removeElementAt(i);
				cmd2.addElement(c);
				return;
			}
		}
		cmd3.addElement(new Command(s, j, id));
	}
	Vector cmd1 = new Vector(), cmd2 = new Vector(), cmd3 = new Vector();
	boolean needhelpexit = false;

	Bitmap[] icons, img;

	void initres()
	{

	}

	/**
	 * Saves phone and pass only for non-device logins, then restores the cached head image with
	 * its revision and the guide table.
	 */
	void loadrms()
	{
		Vector s = new Vector();
		if (!deviceLogin)
		{
			s.addElement(phone);
			s.addElement(pass);			
			util.write(rmslogin, util.dumps(s));
		}
		
		if(util.exist(rmsmyface))
		{
			byte[] bb = util.read(rmsmyface);
			if(bb!=null){
				Vector s1 = (Vector)util.loads(bb);
				// Element 0 is the revision and element 1 the encoded image bytes.
				headrev = (Integer)s1.elementAt(0);
				byte[] bb1 = (byte[])s1.elementAt(1);
				headimg = BitmapFactory.decodeByteArray(bb1,0, bb1.length );
			}
		}
		
		if (util.exist(rmsgameguide))
		{
			byte[] bb = util.read(rmsgameguide);
			if (bb != null)
			{
				displayGuide = (Hashtable<Integer, Integer>) util.loads(bb);
			}
		}
	}

	/**
	 * Order matters: loadrms runs first so headrev is restored before requestImage sends it. The
	 * wait dialog is then removed and child titles refreshed on the UI thread. Last, device
	 * details are sent with an MD5 of deviceId plus PapayaConfig.idstr.
	 */
	void loginsuccess()
	{
	    loadrms();
	    
		aftersync();
		
		requestImage(-1,2,headrev);
		
		EntryActivity.instance.runOnUiThread(new Runnable(){
            @Override
            public void run()
            {
            	EntryActivity.instance.removeDialogOnUiThread(3);
            }
		});

		EntryActivity.instance.runOnUiThread(new Runnable(){
            @Override
            public void run()
            {
        		for(int i=0;i<EntryActivity.instance.childs.size();i++)
        		    EntryActivity.instance.childs.elementAt(i).updateTitle();
            }
		});
		

		send(77, EntryActivity.deviceId, EntryActivity.deviceName, EntryActivity.modelName,
		        EntryActivity.modelName, "Android", EntryActivity.versionName,
		        util.getmd5(util.utf8_encode(EntryActivity.deviceId + PapayaConfig.idstr)));

		send(82);
	}
	
	/**
	 * Stores the new id first, so a delegate that reads sessionid sees it. Then each live delegate
	 * gets both ids, and collected ones are removed.
	 */
	void setSessionId(String sid)
	{
		String old = sessionid;
		sessionid = sid;
		
		synchronized (sessionDelegates) {
			Iterator<WeakReference<SessionIdDelegate>> iterator = sessionDelegates.iterator();
			while (iterator.hasNext()) {
				SessionIdDelegate delegate = iterator.next().get();
				
				if (delegate == null) {
					iterator.remove();
				} else {
					delegate.onSessionIdUpdated(old, sid);
				}
			}
		}
	}
	
	/**
	 * Null is ignored; a delegate added twice is notified twice.
	 */
	public void addSessionIdDelegate(SessionIdDelegate delegate) {
		if (delegate != null) {
			synchronized (sessionDelegates) {
				sessionDelegates.add(new WeakReference<SessionIdDelegate>(delegate));
			}
		}
	}
	
	/**
	 * Compares by identity and removes only the first matching entry.
	 */
	public void removeSessionIdDelegate(SessionIdDelegate delegate) {
		if (delegate != null) {
			synchronized (sessionDelegates) {
				Iterator<WeakReference<SessionIdDelegate>> iterator = sessionDelegates.iterator();	
				while (iterator.hasNext()) {
					WeakReference<SessionIdDelegate> ref = iterator.next();
					
					if (ref.get() == delegate) {
						iterator.remove();
						break;
					}
				}
			}
		}
	}
	
	void aftersync()
	{
		logged = true;
		sel = 0;
	}

	/** Tries up to three times to connect. */
	boolean connect()
	{
		// Each attempt gets a fresh connector, and the result is the state of the last one.
		EntryActivity.instance.showDialogOnUiThread(2);
		int retrycount = 0;
		while (retrycount < 3)
		{
			con = vConnector.getConnecter(vConnector.SOCKET);
			con.connect(host, serverport);
			retrycount++;
			if (con.state() == vConnector.CONNECTED)
				break;
		}
		EntryActivity.instance.removeDialogOnUiThread(2);
		return (con.state() == vConnector.CONNECTED);
	}

	private static final int serverport = 1237;
	protected long timer;
	Vector sr;
	int query = 0;
	Object info = null;

	/** Receives one server message and dispatches it to a registered handler or the built-in cases. */
	void process_commands() throws Exception
	{
		if (needquit)
			return;
		byte[] buf = con.recv();
		if (buf == null)
			return;
		// Element 0 is the Integer command number. A registered handler takes precedence over the
		// built-in cases, even for command 0.
		Vector s = (Vector) util.loads(buf);
		int cmd = ((Integer) s.elementAt(0)).intValue();
		CmdHandler handler = null;
		synchronized(cmdMap) {
			handler = cmdMap.get(cmd);
		}
		if (handler != null) {
			handler.handleServerResponse(s);
			return;
		}
		try
		{
			switch (cmd)
			{
				case 0:
					// A String at index 1 means success. Index 2 is then the protocol list, 3 the
					// display name, 7 a flag that enables keyevent and 9 the user id; otherwise
					// index 1 is an error code.
					if (s.elementAt(1) instanceof String)
					{
						setSessionId((String) s.elementAt(1));
						protocol = (String[]) s.elementAt(2);
						dispname = (String) s.elementAt(3);
						if (phone == null)
							phone = dispname;
						userid = ((Integer) s.elementAt(9)).intValue();
						if (((Integer) s.elementAt(7)).intValue() == 1)
							keyevent = true;
						loginsuccess();
					}
					else
					{
						// Codes 0 to 2 map to fixed texts and 3 uses the server's text at index 2;
						// any other code keeps the generic message.
						final int errCode = LangUtils.intValue(s.elementAt(1));
						final Vector inv = s;
						EntryActivity.instance.runOnUiThread(new Runnable() {
							@Override
							public void run()
							{
								String msg = "Login Failed";
								if (errCode == 0)
									msg = "Login failed due to incorrect Papaya ID/password";
								else if (errCode == 1)
									msg = "The Papaya ID is not activated.";
								else if (errCode == 2)
									msg = "The Papaya ID doesn't exist";
								else if (errCode == 3)
									msg = (String) inv.get(2);
								
								EntryActivity.instance.startActivity(new Intent(EntryActivity.instance, PapayaLoginWebActivity.class).putExtra("error", msg));
							}
						});
					}
					// Cleared for both success and failure.
					waitcmd = false;
					break;

				case 19:
					EntryActivity.instance.showInfo((String) s.elementAt(1));
					break;

				case 36:
					funnyfact = (String) s.elementAt(1);
					break;

				case 93:
					gender = (Integer) s.elementAt(1);
					if (s.size() > 2)
						bday = (String) s.elementAt(2);
					LogUtils.d("get user's gender:%d, birthday:%s", gender, bday);
					break;

				case 97:
					newaddr = (String) s.elementAt(1);
					info = s.elementAt(2);
					query = 99;
					break;

				case 98:
				{
					String res = (String) s.elementAt(1);
					info = res;
					// Blocks this thread for five seconds, so no messages are read and no engine
					// ticks run before cid is set.
					try { Thread.sleep(5000); } catch (Exception e) { }
					cid = 9999;
				}
					break;

				case 100:
				{
					// aphone is used in the message before being cleared; codes other than 0 to 2
					// leave info unchanged.
					int j = (Integer) s.elementAt(1);
					if (j == 0)
						info = "Activation code has been sent to \"" + aphone + "\"";
					else if (j == 1)
						info = "You cannot send more activation code";
					else if (j == 2)
						info = "This phone number is already papaya member,you cannot change to this number";
					aphone = null;
					waitcmd = false;
				}
					break;

				case 102:
				{
					// 0 logs in again at once, and skips the waitcmd reset because trylogin sets
					// it again.
					int j = (Integer) s.elementAt(1);
					if (j == 0)
					{
						trylogin();
						break;
					}
					if (j == 1)
						info = "Activation code doesn't match";
					else if (j == 2)
						info = "Old phone/password can't login";
					else if (j == 3)
						info = "New phonenumber exists";
					else
						info = "Change phonenumber failed";
					waitcmd = false;
				}
					break;

				case 200:
					relogin();
					break;

				case 201:
				{
					// Moves to the host given in the message: closes the old connection ignoring
					// errors, reconnects and repeats the last login kind. If connecting fails, the
					// run loop sees the dropped connection and retries.
					host = (String) s.elementAt(1);
					
					try
					{
						con.close();
					}
					catch (Exception e)
					{
					}
					if (connect())
					{
						if (deviceLogin)
							trylogin();
						else
							guestlogin();
					}
				}
					break;

				case 10003:
				{
					// Type 0 carries credentials and sets deviceLogin, so later reconnects use
					// trylogin; type 1 means guest login; other types do nothing.
					int type = (Integer) s.elementAt(1);
					if (type == 0)
					{
						phone = (String) s.elementAt(2);
						pass = util.utf8_encode((String) s.elementAt(3));
						deviceLogin = true;
						trylogin();
					}
					else if (type == 1)
					{
						guestlogin();
					}
				}
					break;

				case 10004:
					// Replaces the credentials without logging in again, then refreshes child
					// titles and the game web page.
					phone = (String) s.elementAt(1);
					pass = util.utf8_encode((String) s.elementAt(2));
					LogUtils.w("case 10004,phone:%s, dispname:%s", phone, EntryActivity.papaya.dispname);
					EntryActivity.instance.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							for (int i = 0; i < EntryActivity.instance.childs.size(); i++)
								EntryActivity.instance.childs.elementAt(i).updateTitle();
						}
					});
					PapayaGameWebActivity.instance().getWebViewManager().callJS("submitRefresh();");
					break;

				default:
					break;
			}
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}
	}

	String[] protocol;

	/**
	 * Returns only when needquit is set or an Exception escapes outside process_commands.
	 */
	public void run()
	{
		try
		{		
			if (connect())
				login();
			else{
				paused = true;
	            EntryActivity.instance.showDialogOnUiThread(4);
			}			
			
			while (!needquit)
			{
				if (paused || logout) // no connection after logout, until the app quits
				{
					try { Thread.sleep(100); } catch (InterruptedException e) { }
					continue;
				}
				// Closes the canvas activity before reconnecting. After a reconnect, login is
				// repeated only if logged is true; if connecting fails, the thread pauses and
				// shows dialog 4.
				if (con.state() != vConnector.CONNECTED)
				{
				    if(CanvasActivity.instance != null)
				        CanvasActivity.instance.finish();
				    
					if (connect())
					{
						if (logged)
						{
							if (deviceLogin)
								trylogin();
							else
								guestlogin();
						}
					}
					else
					{
						paused = true;
						EntryActivity.instance.showDialogOnUiThread(4);
					}				
				}

				tick++;
                try { process_commands(); } catch (Throwable e) { LogUtils.w(e, "failed to process a server message"); }

				if(engine != null)
					engine.tick();				

				if (sel < 0) sel = 0;
                
				checkIdle();
										
				Thread.yield();
				long t = System.currentTimeMillis();
				// Pads each pass to about 50 ms after the previous sleep: if work took 20 ms since
				// lastt, it sleeps 30 ms, and a pass over 50 ms still sleeps 1 ms.
				try { Thread.sleep(Math.max(1, 50 - (t - lastt))); } catch (InterruptedException e) { }
				lastt = System.currentTimeMillis();	
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Setting logout first makes the run loop idle, so it does not reconnect once con is closed.
	 * Handlers and delegates are cleared, so they must be registered again. Saved login, fact and
	 * guide are deleted, but not the head image.
	 */
	public void logout()
	{
		logout = true;
		
		synchronized (cmdMap) {
			cmdMap.clear();
		}
		
		synchronized (sessionDelegates) {
			sessionDelegates.clear();
		}
		
		info = "Logging out from papaya. This might take several seconds...";
		sr = null;
		util.del(rmslogin);
		util.del(rmsfact);
		util.del(rmsgameguide);
		logged = false;
		gaminvite.removeAllElements();
		revision = 0;
		actcode = null;
		invphone = null;
		phone = null;
		pass = null;
		aphone = null;
		status = null;
		initres();
		try
		{
			if (con != null)
				con.close();
			con = null;
		}
		catch (Exception e)
		{}
		info = null;
	}

	static int tick = 0;
	boolean keyevent = false;

	long lastt = 0;

	void checkIdle()
	{
	}

	public Paint font = new Paint();

	/**
	 * ascent is negative, so descent minus ascent gives the full line height, truncated to int.
	 */
	public int fontgetHeight()
	{
		return (int)(font.descent()-font.ascent());
	}

	public int fontstringWidth(String s)
	{
		return (int)font.measureText(s);
	}

	/**
	 * x and y are start and end character indices, end exclusive, as Paint.measureText takes them.
	 */
	public int fontsubstringWidth(String s, int x, int y)
	{
		return (int)font.measureText(s,x,y);
	}

	int sel02, sel03, sel04;
	int showscroll = 10;

	public int lw=320, lh=480;
	
    /**
     * Checks EntryActivity.instance again on the UI thread, since it may be gone by the time the
     * runnable runs.
     */
    public void updateProgress(final int progress) {
        if (EntryActivity.instance != null)
            EntryActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (EntryActivity.instance != null)
                        EntryActivity.instance.updateProgress(progress);
                }
            });
    }
    
	/**
	 * Puts cmd before the arguments in one Vector, so send(71, -1, 2, 5) sends [71, -1, 2, 5].
	 * With no connection, the message is only logged and dropped.
	 */
	public void send(int cmd, Object... args){
	    if (con != null) {
    		Vector<Object> s = new Vector<Object>();
    		s.add(cmd);
    		for (int i = 0, len = args.length; i < len; ++i) {
    			s.add(args[i]);
    		}
    		con.send(s);
	    } else {
	        LogUtils.e("connection should NOT be null");
	    }
	}
	
	
	/**
	 * A later registration for the same command replaces the earlier handler.
	 */
	public void registerCmds(CmdHandler handler, Integer... cmds) {
		synchronized (cmdMap) {
			for (int i = 0, len = cmds.length; i < len; ++i) {
				cmdMap.put(cmds[i], handler);
			}
		}
	}

	private void updateUiHead() 
	{
		
	}

	/**
	 * order is OK, CANCEL or EXIT and is part of the match key in addcmd.
	 */
	class Command
	{
		public static final int OK = 1, CANCEL = 2, EXIT = 3;
		String label;
		int order, id;

		public Command(String s, int o, int i)
		{
			label = s;
			order = o;
			id = i;
		}
	}
	
	/**
	 * loginsuccess calls this with -1, 2 and the cached headrev.
	 */
	public void requestImage(int userid,int i, int ver) {
		send(71, userid, i,ver);
	}

	boolean inpaint = false;

}
