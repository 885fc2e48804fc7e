package com.jalvedex.game;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.PapayaThread;
import com.jalvedex.base.RR;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.web.PapayaWebActivity;
import com.jalvedex.web.PapayaWebView;
import com.jalvedex.web.PapayaWebViewManager;

import java.net.URI;
import java.util.Vector;

public class PapayaGameWebViewManager extends PapayaWebViewManager implements PapayaThread.CmdHandler {

	/**
	 * Page URL held back while a room's guide game runs; set by entertablelist and consumed and
	 * cleared by onGameClosed.
	 */
	private String _urlAfterGuide;
	/**
	 * The same PapayaThread as EntryActivity.papaya; used for sending commands, the displayGuide
	 * map and the running engine.
	 */
	final PapayaThread papaya;

	public PapayaGameWebViewManager(RelativeLayout layout) {
		super(layout);
		papaya = EntryActivity.papaya;
		// Only replies whose command id is in this list reach handleServerResponse; a new reply
		// case needs its id added here too.
		papaya.registerCmds(this, 21, 22, 38, 39, 40, 41, 43, 44, 46, 51, 52, 53, 55, 64, 65, 69, 74, 78, 79, 81,
				82, 83);
	}
	
	@Override
	protected void handlePapayaUrl(PapayaWebView webView, String action,
			String jsonVar, String relativeUrlString, URI baseUri) {
		// Each branch treats -1 from LangUtils.parseInt as "no id" and sends nothing; actions not
		// matched fall through to the base manager.
		if ("joingametable".equals(action)) {
			LogUtils.d("tid:%s", jsonVar);
			int tid = LangUtils.parseInt(jsonVar);
			if (tid != -1) {
				papaya.send(65, tid);
				showLoading();
			}
		} else if ("leavegametable".equals(action)) {
			int tid = LangUtils.parseInt(jsonVar);
			if (tid != -1) {
				papaya.send(35, tid);
			}
			// The page slides back even when the table id is -1 and no leave command was sent.
			if (relativeUrlString != null)
				this._webView.callJS(String.format("document.location='papaya://slidetoleft?%s'", relativeUrlString));
		} else if ("playnow".equals(action)) {
			int gid = LangUtils.parseInt(jsonVar);
			if (gid != -1) {
				papaya.send(66, gid);
				showLoading();
			}
		} else if ("playsinglegame".equals(action)) {
			int gid = LangUtils.parseInt(jsonVar);
			if (gid != -1) {
				papaya.send(56, 0, gid);
				showLoading();
			}
		} else if ("cancelplay".equals(action)) {
			int tid = LangUtils.parseInt(jsonVar);
			if (tid != -1) {
				papaya.send(35, tid);
			}
		} else if ("invitefriend".equals(action)) {
			if(jsonVar!=null) {
				String[] tokens = jsonVar.split("~");
				// The argument has the form "gid~fid", for example "12~34", which sends (43, 34,
				// 12) with the friend id before the game id; anything other than exactly two parts
				// is ignored.
				if(tokens.length==2) {
					int gid = LangUtils.parseInt(tokens[0]);
					int fid = LangUtils.parseInt(tokens[1]);
					if(gid!=-1 && fid!=-1) {
						papaya.send(43, fid, gid);
					}
				}
			}
		} else if ("creategametable".equals(action)) {
			// The parent id is captured here and used only when the user confirms; an empty name
			// sends nothing and shows no loading indicator.
			final int parentid = LangUtils.parseInt(jsonVar);
			final EditText textEntryView = new EditText(getActivityContext());
			textEntryView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			new AlertDialog.Builder(getActivityContext())
				.setIcon(RR.drawable("alert_icon_check"))
				.setTitle("Name for the new game table")
				.setView(textEntryView)
				.setPositiveButton("Create", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String name = textEntryView.getText().toString();
						if (name != null && name.length() > 0) {
							papaya.send(41, name, parentid, 9, 1, 0);
							showLoading();
						}
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) { /* User clicked cancel */ }
				})
				.create().show();
		} else if ("rereadygame".equals(action)) {
			int gid = LangUtils.parseInt(jsonVar);
			if (gid != -1)
				papaya.send(36, gid);
		} else if ("startsinglegame".equals(action)) {
			int gid = LangUtils.parseInt(jsonVar);
			if (gid != -1) {
				papaya.send(56, 0, gid);
			}
		} else if ("howtoplay".equals(action)) {
			// Uses the same command 74 as the first-visit guide in entertablelist; the reply in
			// case 74 then starts the game with that id.
			int gid = LangUtils.parseInt(jsonVar);
			if (gid != -1) {
				papaya.send(74, gid);
				showLoading();
			}
		} else if ("entertablelist".equals(action)) {
			int rid = LangUtils.parseInt(jsonVar);
			if (rid!=-1) {
				if(!papaya.displayGuide.containsKey(rid)) {
					// first visit of this room: show the guide, then continue to the page
					papaya.displayGuide.put(rid,1);
					papaya.saveGameGuide();
					papaya.send(74, rid);
					showLoading();
					_urlAfterGuide = relativeUrlString;
				} else {
					if (relativeUrlString != null)
						this._webView.callJS(String.format("document.location='papaya://slidenewpage?%s'", relativeUrlString));
				}
			}
		} else if ("showmoregames".equals(action)) {
			if(jsonVar!=null) {
				LogUtils.w("show more games jsonVar:%s", jsonVar);
				// The argument is inserted into the call unquoted, so the page must pass a valid
				// JavaScript expression.
				this._webView.callJS(String.format("window.Papaya.showMoreGames_(%s)", jsonVar));
			}
		} else {
			super.handlePapayaUrl(webView, action, jsonVar, relativeUrlString, baseUri);
		}
	}

	@Override
	public void handleServerResponse(final Vector<Object> data) {
		// Replies may arrive off the UI thread; dialogs, WebView calls and activity starts below
		// need the handler thread.
		ViewUtils.getHandler().runInHandlerThread(new Runnable() {
			public void run() {
				handleServerResponseInUIThread(data);
			}
		});
	}

	/**
	 * Element 0 is the command id; the meaning of the later elements depends on the command, as
	 * read in each case.
	 */
	public void handleServerResponseInUIThread(Vector<Object> data) {
		int cmd = LangUtils.intValue(data.get(0));
		switch (cmd) {

		case 21: {
			int rid = LangUtils.intValue(data.get(2));
			int myid = LangUtils.intValue(data.get(3));
			String[] names = (String[]) data.get(4);
			String[] userids = (String[]) data.get(5);
			byte[] scriptData = (byte[]) data.get(6);
			int gameid = LangUtils.intValue(data.get(7));
			int attribute = LangUtils.intValue(data.get(9));
			// Element 10 is optional; replies with 10 or fewer elements start the game with a
			// table attribute of 0.
			int tableatt = 0;
			if (data.size() > 10) {
				tableatt = LangUtils.intValue(data.get(10));
			}
			// attribute bit 4: close the running game before starting the new one
			if ((attribute & 4) > 0 && CanvasActivity.instance != null) {
				CanvasActivity.instance.finish();
			}
			Intent intent = new Intent(EntryActivity.instance, CanvasActivity.class);
			intent.putExtra("script", scriptData).putExtra("attribute", attribute).putExtra("roomid", rid)
					.putExtra("myid", myid).putExtra("gameid", gameid).putExtra("playernames", names)
					.putExtra("playerids", userids).putExtra("tableatt", tableatt);
			// Bit 8 forces orientation 0; for example attribute 12 (4 plus 8) both finishes the
			// running canvas and passes orientation 0.
			if ((attribute & 8) > 0) {
				intent.putExtra("orientation", 0);
			}
			EntryActivity.instance.startActivity(intent);
			break;
		}
		case 22: {
			int roomId = LangUtils.intValue(data.get(1));
			// Script data is forwarded only to an engine running the same room; replies for any
			// other room are dropped.
			if (papaya.engine != null && papaya.engine.room == roomId) {
				papaya.engine.handleGameScript(data);
			}
			break;
		}
		case 39: {
			int roomId = LangUtils.intValue(data.get(1));
			Vector carryData = (Vector) data.get(2);
			String type = (String) carryData.get(0);
			// Both "logout" and "left" answer with command 36 for the room; only "logout" also
			// shows who left, using element 3 of the carried data.
			if ("logout".equals(type)) {
				papaya.send(36, roomId);
				final String name = (String) carryData.get(3);
				ViewUtils.getHandler().runInHandlerThread(new Runnable() {

					public void run() {
						new AlertDialog.Builder(getActivityContext())
								.setTitle("Info")
								.setMessage(
										name + " left")
								.setPositiveButton("OK",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
											}
										}).create().show();
					}
				});
			} else if ("left".equals(type)) {
				papaya.send(36, roomId);
			}
			break;
		}
		case 40: {
			final int roomId = LangUtils.intValue(data.get(1));
			LogUtils.w("case 40 roomid:"+roomId);
			// Status 0 in joingametable is the success code; case 44 sends codes 1 to 5 for the
			// failure types.
			_webView.callJS(String.format("joingametable(%d,0);", roomId));
			hideLoading();
			break;
		}
		case 41: {
			int roomId = LangUtils.intValue(data.get(1));
			Vector<Object> carryData = (Vector<Object>) data.get(2);
			LangUtils.intValue(carryData.get(0));
			if (papaya.engine != null && papaya.engine.room == roomId) {
				int opcount = (Integer) carryData.elementAt(0);
				String message = (String) carryData.elementAt(1);
				if (opcount == -2) {
					CanvasActivity.instance.addSystemMessage(message);
				} else if (opcount == -1) {
					CanvasActivity.instance.addMessage(0, message);
				}
			}
			break;
		}
		case 43: {
			this.hideLoading();
			Vector carryData = (Vector) data.get(2);
			int rid = LangUtils.intValue(carryData.get(0));
			int maxuser = LangUtils.intValue(carryData.get(6));
			String tableName = (String) carryData.get(1);
			if (tableName != null) {
				// the name is placed inside a quoted JS string
				tableName = tableName.replace("\\", "\\\\").replace("'", "\\'");
			}
			// The maximum user count is passed as a quoted string, not a number.
			this._webView.callJS(String.format("creategametable(%d,'%s','%d')", rid, tableName, maxuser));
			break;
		}
		case 44: {
			this.hideLoading();
			int rid = LangUtils.intValue(data.get(1));
			String type = (String) data.get(2);
			if ("del".equals(type)) {
				_webView.callJS(String.format("joingametable(%d,1);", rid));
			} else if ("full".equals(type)) {
				_webView.callJS(String.format("joingametable(%d,2);", rid));
			} else if ("exist".equals(type)) {
				_webView.callJS(String.format("joingametable(%d,3);", rid));
			} else if ("more".equals(type)) {
				_webView.callJS(String.format("joingametable(%d,4);", rid));
			} else if ("logout".equals(type)) {
				_webView.callJS(String.format("joingametable(%d,5);", rid));
			} else if(LangUtils.intValue(type)!=0) {
				_webView.callJS(String.format("joingametable(%d,%d);", rid, LangUtils.intValue(type)));
			}
			break;
		}
		case 46: {
			final Vector carryData = (Vector) data.get(1);
			ViewUtils.getHandler().runInHandlerThread(new Runnable() {

				public void run() {
					new AlertDialog.Builder(getActivityContext())
							.setTitle("Game invitation")
							.setMessage(String.format("%s invites you to play %s",
									carryData.get(2), carryData.get(5)))
							.setPositiveButton("Accept",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											// Accepting sends element 3 together with the game id
											// from element 4; rejecting sends the same element 3
											// with 0 in place of the game id.
											papaya.send(56, carryData.get(3), LangUtils.intValue(carryData.get(4)));
											LogUtils.w("accept game %s", carryData.get(4));
										}
									})
							.setNegativeButton("Reject",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											papaya.send(56, carryData.get(3), 0);
										}
									}).create().show();
				}
			});
			break;
		}
		case 51: {
			Vector carryData = (Vector) data.get(2);
			int rid = LangUtils.intValue(carryData.get(0));
			// The reply sends command 65 for the returned room, the same command that
			// joingametable sends, before telling the page with playnow.
			papaya.send(65, rid);
			_webView.callJS(String.format("playnow(%d);", rid));
			hideLoading();
			break;
		}
		case 52:
			hideLoading();
			break;
		case 53: {
			int roomId = LangUtils.intValue(data.get(1));
			int score = LangUtils.intValue(data.get(2));
			if (papaya.engine != null && papaya.engine.room ==roomId) {
				// Cases 53 and 65 do the same thing: close the game canvas and open the hall of
				// fame page with the engine's game id and the reported score.
				CanvasActivity.instance.finish();
				_webView.callJS(String.format(
						"document.location='papaya://slidenewpage?halloffame_only?gid=%d&score=%d';",
						papaya.engine.gameid, score));
			}
			break;
		}
		case 55: {
			int roomId = LangUtils.intValue(data.get(1));
			int score = LangUtils.intValue(data.get(2));
			if (papaya.engine != null && papaya.engine.room == roomId) {
				// Stores the opponent's score on the engine; the value is ignored if no engine
				// runs that room.
				papaya.engine.foescore = score;
			}
			break;
		}
		// Assumes the activity context is a PapayaWebActivity; elements 1 and 2 are passed on as
		// two integers.
		case 64:
			((PapayaWebActivity) getActivityContext()).onImageUploaded(LangUtils.intValue(data.get(1)), LangUtils.intValue(data.get(2)));
			break;
		case 65: {
			int roomId = LangUtils.intValue(data.get(1));
			int score = LangUtils.intValue(data.get(2));
			if (papaya.engine != null && papaya.engine.room == roomId) {
				CanvasActivity.instance.finish();
				_webView.callJS(String.format(
						"document.location='papaya://slidenewpage?halloffame_only?gid=%d&score=%d';",
						papaya.engine.gameid, score));
			}
			break;
		}
		case 74: {
			int rid = LangUtils.intValue(data.get(1));
			// Starts the guide or single game the same way playsinglegame does, with 0 and the id
			// from the reply.
			papaya.send(56, 0, rid);
			break;
		}
		case 78: {
			int roomId = LangUtils.intValue(data.get(1));
			if (papaya.engine != null && papaya.engine.room == roomId) {
				// The ids and names arrays are replaced before the script's "join" handler runs,
				// so the script sees the updated player list; case 81 does the same for "leave".
				papaya.engine.ids = (String[]) data.get(4);
				papaya.engine.names = (String[]) data.get(3);
				papaya.engine.call("join", new Object[]{data.get(2)});
			}
			break;
		}
		case 79: {
			int roomId = LangUtils.intValue(data.get(1));
			int score = LangUtils.intValue(data.get(2));
			if (papaya.engine != null && papaya.engine.room == roomId) {
				// Stores the player's own score on the engine, only for the matching room.
				papaya.engine._userScore = score;
			}
			break;
		}
		case 81: {
			int roomId = LangUtils.intValue(data.get(1));
			if (papaya.engine != null && papaya.engine.room == roomId) {
				papaya.engine.ids = (String[]) data.get(4);
				papaya.engine.names = (String[]) data.get(3);
				papaya.engine.call("leave", new Object[]{data.get(2)});
			}
			break;
		}
		case 82:
			hideLoading();
			break;
		case 83: {
			hideLoading();
			// A guide script starts only when no engine is running; otherwise the reply is only
			// logged and the guide is skipped.
			if(EntryActivity.papaya.engine==null) {
				Object guideScript = data.get(1);
				int attribute = LangUtils.intValue(data.get(2));
				Intent intent = new Intent(EntryActivity.instance,CanvasActivity.class);
				intent.putExtra("script", (byte[])guideScript).putExtra("attribute", attribute);
				if((attribute&8)>0) {
					intent.putExtra("orientation", 0);
				}
				EntryActivity.instance.startActivity(intent);
			} else {
				LogUtils.w("duplicate active games");
			}
			break;
		}
		default:
			LogUtils.w("unknown cmd %d", cmd);
			break;
		}
	}

	/**
	 * Resumes the page navigation held back by entertablelist; clearing the field makes it run
	 * once, and does nothing if no guide was shown.
	 */
	public void onGameClosed() {
		if(_urlAfterGuide!=null) {
			_webView.callJS("document.location='papaya://slidenewpage?"+_urlAfterGuide+"'");
			_urlAfterGuide = null;
		}
	}
}
