/*
 * Runs a game program delivered as a byte array inside an Android View, using a stack-based
 * interpreter. initialize reads the program's table of named entry points, then runs its top-level
 * code, which fills the global slots those entries use. After that, tick, onDraw and the touch
 * handlers reach script routines only through call. call finds the routine's code address in
 * globals, sets PC and runs execute over a fresh operand stack. Script values are Integer, Vector,
 * byte[] (UTF-8 text) and int[] (code addresses or pairs), and builtins draw on the selected
 * canvas, send messages over papaya.con and post view changes to the UI thread. Key and trackball
 * input collects in static bit masks, which getKeyState turns into per-tick edges once per tick.
 */
package com.jalvedex.game;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.base.PapayaThread;
import com.jalvedex.base.RR;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.util;
import com.jalvedex.web.PapayaWebViewManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public class GameEngine extends View{
    /**
     * Initial operand stack length for each execute run, and the step by which a full stack is
     * enlarged.
     */
    private static final int stackcache=20;
    /**
     * Index of the next byte of code to decode, shared by readShort, readInt and execute; call
     * overwrites it, so only one run can be active at a time.
     */
    private int PC;
    /**
     * Set only by the return opcode when the outermost frame returns, then handed back by call; a
     * run that ends another way leaves the previous value in place.
     */
    private Object retvalue;
    /**
     * Program bytes: a 16-bit export count, then for each export a 16-bit name length, the UTF-8
     * name and a 16-bit global slot index, then the top-level code.
     */
    private byte[] code;
    /**
     * Script globals: slot 0 is null, slot 1 holds myid and slot 2 mirrors state; each export's
     * slot must hold an int[] whose first element is a code address, because call casts it that
     * way.
     */
    private Vector globals;
    PapayaThread papaya;
    Context context;
    /**
     * Six loading-screen bitmaps: background, frame, two bar frames and two mascot frames that
     * alternate each tick.
     */
    Bitmap[] loading;     
    /**
     * Logical screen size reported to scripts, fixed by orientation rather than by the view's real
     * size.
     */
    int lw,lh;
    /**
     * Offscreen bitmaps kept index-aligned with canvass; slot i of both vectors describes one
     * drawing target.
     */
    public Vector<Bitmap> buffers;
    public Vector<Canvas> canvass;
    /**
     * Target of every g* helper and drawing builtin; it changes only through setbuffer.
     */
    Canvas canvas;
    /**
     * Loading progress as a percentage: process comes from the script's initialize entry and
     * uiprocess moves toward it by one per onDraw.
     */
    int process=0;
    int uiprocess=0;
    int gameid,room,myid;
    int foescore=0;
    /**
     * MIN_INT means no score request is pending; the getscore builtin moves it through MIN_INT + 1
     * while a request is out.
     */
    int _userScore=MIN_INT;
    int scores=0;
    /**
     * Lifecycle: -1 while loading, 0 once loading finishes, 1 while the game runs; tick moves it
     * forward.
     */
    public int state=-1;
    String[] names,ids;                                
    int gameattribute=0;
    int orientation;
    /**
     * FIFO of command vectors filled by handleGameScript and drained into the script's oncmd at
     * the start of each running tick.
     */
    public Vector cmds=new Vector();
    /**
     * Player index mapped to the TextView added by the setname builtin, so dropname can find and
     * remove it.
     */
    Hashtable nameLabels=new Hashtable();
    int gameroomid;
    int tableatt;
    
    static final int DEFAULT_REPEAT = 4;
    /**
     * Works out to -1000000 and serves as a sentinel score.
     */
    static int MIN_INT = -999999 - 1;
    static int starcount = 0;
    /**
     * Eight independent generators; the random and rand_seed builtins pick one by index so scripts
     * can keep separate reproducible sequences.
     */
    private static final Random rand[] = new Random[8];
    static {
	for (int i = 0; i < rand.length; i++)
	    rand[i] = new Random();
    }
    /**
     * Quarter-wave lookup indexed by whole degrees 0 to 90, ending at 1000, so sin results stay
     * within -1000..1000.
     */
    private static final short[] tri = new short[] { 0, 17, 35, 52, 70, 87, 105, 122, 139, 156, 174, 191, 208, 225, 242, 259, 276, 292, 309, 326, 342, 358, 375, 391, 407, 423, 438, 454, 469, 485, 500, 515, 530, 545, 559, 574, 588,
	    602, 616, 629, 643, 656, 669, 682, 695, 707, 719, 731, 743, 755, 766, 777, 788, 799, 809, 819, 829, 839, 848, 857, 866, 875, 883, 891, 899, 906, 914, 921, 927, 934, 940, 946, 951, 956, 961, 966, 970, 974, 978, 982,
	    985, 988, 990, 993, 995, 996, 998, 999, 999, 1000, 1000 };
    /**
     * Folds the angle into 0..359 and then mirrors the table into the other quadrants; for example
     * sin(200) takes the third branch and gives -tri[20] = -342, and sin(-30) becomes 330, giving
     * -tri[30] = -500.
     */
    private final int sin(int angle) {
	while (angle >= 360)// sin(x)=sin(360k+x)
	    angle -= 360;
	while (angle < 0)
	    angle += 360;
	return angle < 90 ? tri[angle] : angle < 180 ? tri[180 - angle] : angle < 270 ? -tri[angle - 180] : -tri[360 - angle];
    }
    public GameEngine(Context context, AttributeSet attrs) {
	super(context, attrs);
	
        setFocusable(true);
	this.context=context;
	
    }
	
    /**
     * Forces full opacity on a 24-bit RGB value: 0x123456 becomes 0xff123456. Every later shape
     * and text call uses this shared paint.
     */
    void gsetColor(int co) {
	papaya.font.setColor(0xff000000|co);
    }
    /**
     * Each shape helper sets fill or stroke style on the shared paint first, because the same
     * paint is also used for text and by other helpers.
     */
    void gfillRect(int x, int y, int w, int h) {
	papaya.font.setStyle(Paint.Style.FILL);
	canvas.drawRect(x, y, x + w, y + h, papaya.font);
    }
	
    void gdrawLine(int x, int y, int x2, int y2) {
	canvas.drawLine(x, y, x2, y2, papaya.font);
    }
    /**
     * Region.Op.REPLACE discards the previous clip instead of intersecting with it; the setcngclip
     * builtin instead intersects and takes right and bottom, not width and height.
     */
    void gsetClip(int x, int y, int w, int h) {
	canvas.clipRect(x, y, x + w, y + h, Region.Op.REPLACE);
    }
    /**
     * Anchor values 1 to 9 form a grid: 1-3 put the image above y, 4-6 centre it vertically, 7-9
     * put it below y; anchor % 3 of 0 means right-aligned, 2 centred and 1 left, and 0 defaults to
     * 7 (top-left). For example, a 40x20 image at (100,100) with anchor 5 is drawn at (80,90).
     */
    void gdrawImage(Bitmap bitmap, int x, int y, int anchor) {
	if (anchor == 0)
	    anchor = 7;
	
	if (anchor >= 1 && anchor <= 3)
	    y -= bitmap.getHeight();
	
	if (anchor >= 4 && anchor <= 6)
	    y -= bitmap.getHeight() / 2;
	
	if (anchor % 3 == 0)
	    x -= bitmap.getWidth();
	if (anchor % 3 == 2)
	    x -= bitmap.getWidth() / 2;
	canvas.drawBitmap(bitmap, x, y, null);
    }
    /**
     * The anchor offsets come from the bitmap's own size, not from w and h; the image is then
     * stretched into a w-by-h rectangle at the adjusted corner.
     */
    void gdrawImage(Bitmap bitmap, int x, int y, int anchor, int w, int h) {
	if (anchor == 0)
	    anchor = 7;
	if (anchor >= 1 && anchor <= 3)
	    y -= bitmap.getHeight();
	if (anchor >= 4 && anchor <= 6)
	    y -= bitmap.getHeight() / 2;
	if (anchor % 3 == 0)
	    x -= bitmap.getWidth();
	if (anchor % 3 == 2)
	    x -= bitmap.getWidth() / 2;
	canvas.drawBitmap(bitmap, null, new Rect(x, y, x + w, y + h), null);
    }
    /**
     * Builds a closed three-point path and fills it with the current colour.
     */
    void gfillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
	papaya.font.setStyle(Paint.Style.FILL);
	Path path = new Path();
	path.moveTo(x1, y1);
	path.lineTo(x2, y2);
	path.lineTo(x3, y3);
	path.lineTo(x1, y1);
	canvas.drawPath(path, papaya.font);
    }
    void gdrawRect(int x, int y, int w, int h) {
	papaya.font.setStyle(Paint.Style.STROKE);
	canvas.drawRect(x, y, x + w, y + h, papaya.font);
    }
    void gdrawRoundRect(int x, int y, int w, int h, int r1, int r2) {
	papaya.font.setStyle(Paint.Style.STROKE);
	canvas.drawRoundRect(new RectF(x, y, x + w, y + h), r1, r2, papaya.font);
    }
    void gfillRoundRect(int x, int y, int w, int h, int r1, int r2) {
	papaya.font.setStyle(Paint.Style.FILL);
	canvas.drawRoundRect(new RectF(x, y, x + w, y + h), r1, r2, papaya.font);
    }
    /**
     * r1 is the start angle and r2 the sweep in degrees; useCenter is false, so the filled shape
     * is the chord segment, not a pie slice.
     */
    void gfillArc(int x, int y, int w, int h, int r1, int r2) {
	papaya.font.setStyle(Paint.Style.FILL);
	canvas.drawArc(new RectF(x, y, x + w, y + h), r1, r2, false, papaya.font);
    }
    void gdrawArc(int x, int y, int w, int h, int r1, int r2) {
	papaya.font.setStyle(Paint.Style.STROKE);
	canvas.drawArc(new RectF(x, y, x + w, y + h), r1, r2, false, papaya.font);
    }
    Object currentFont;
    /**
     * A vFont draws itself; any other current font falls back to the shared paint, using the same
     * anchor grid as gdrawImage with the paint's height and string width.
     */
    private void drawstr(String text, int x, int y, int anchor) {
	if (currentFont instanceof vFont) {
	    ((vFont)currentFont).drawString(text, x, y, anchor, canvas);
	}
	else {
	    if (anchor == 0)
		anchor = 7;
	    if (anchor >= 1 && anchor <= 3)
		y -= papaya.fontgetHeight();
	    if (anchor >= 4 && anchor <= 6)
		y -= papaya.fontgetHeight() / 2;
	    if (anchor % 3 == 0)
		x -= papaya.fontstringWidth(text);
	    if (anchor % 3 == 2)
		x -= papaya.fontstringWidth(text) / 2;
	    // Subtracting ascent, which is negative, and adding descent turns the top-anchored y into
	    // the baseline that drawText expects.
	    canvas.drawText(text, x, y - papaya.font.ascent() + papaya.font.descent(), papaya.font);
	}
    }
	
    /**
     * An index past the end grows both vectors with lw-by-lh RGB_565 bitmaps until the index
     * exists and selects the last one created. For example, with one buffer, index 3 creates
     * buffers 1, 2 and 3 and selects 3. An index in range just selects that canvas.
     */
    private void setbuffer(int index) {
	if (index < 0 || index >= buffers.size()) {
	    Canvas cc = null;
	    while (index >= buffers.size()) {
		Bitmap img = Bitmap.createBitmap(lw, lh, Bitmap.Config.RGB_565);
		buffers.addElement(img);
		cc = new Canvas(img);
		canvass.addElement(cc);
	    }
	    canvas = cc;
	}
	else {
	    canvas = canvass.elementAt(index);
	}
    }
    /**
     * Keeps the Java field and global slot 2 in step, so script code can read the current state as
     * a global.
     */
    public void setstate(int state) {
	this.state = state;
	globals.setElementAt(new Integer(state), 2);
    }
    protected String[] externs = null;
    protected int[] externb = null;
    /**
     * The order matters: globals and the export table must be ready before the top-level code
     * runs, because that code stores each export's code address in its global slot for later
     * calls. Orientation 1 gives a 320x480 logical screen and any other value gives 480x320.
     */
    public void initialize(int orientation, int room, int myid, String[] names, String[] ids, byte[] code, int gameid, int attribute, int tableatt) {
	papaya=EntryActivity.papaya;
	currentFont=papaya.font;
	this.orientation=orientation;
	if (orientation==1){
	    lw=320;
	    lh=480;
	}else {
	    lw=480;
	    lh=320;
	}
	this.room = room;
	this.gameid = gameid;
	this.myid = myid;
	this.names = names;
	this.ids = ids;
	this.code = code;
	this.tableatt=tableatt;
	gameattribute=attribute;
	globals = new Vector();
	globals.addElement(null);
	globals.addElement(new Integer(myid));
	globals.addElement(new Integer(-1));
	PC = 0;
	// PC is at 0 here; each export entry is a 16-bit length, that many UTF-8 name bytes and a
	// 16-bit global slot index, and PC ends just past the table, where top-level code begins.
	int c = readShort();
	externs = new String[c];
	externb = new int[c];
	for (int i = 0; i < c; i++) {
	    int len = readShort();
	    externs[i] = util.utf8_decode(code, PC, len);
	    PC += len;
	    externb[i] = readShort();
	}
	buffers = new Vector<Bitmap>();
	canvass = new Vector<Canvas>();
	// Runs the top-level code directly from PC, without call, until it halts, fills the export
	// slots and sets any other globals.
	execute(new Object[stackcache], new Vector(), 0);
	loading = new Bitmap[6];
	// Orientation 0 gets the landscape background; every other value gets the portrait one.
	if(orientation==0){
	    loading[0] = BitmapFactory.decodeResource(context.getResources(), RR.drawable("game_loading_bg_landscape"));
	}else{
	    loading[0] = BitmapFactory.decodeResource(context.getResources(), RR.drawable("game_loading_bg_portrait"));
	}
	loading[1] = BitmapFactory.decodeResource(context.getResources(), RR.drawable("game_loading"));
	loading[2] = BitmapFactory.decodeResource(context.getResources(), RR.drawable("game_loading_bar_1"));
	loading[3] = BitmapFactory.decodeResource(context.getResources(), RR.drawable("game_loading_bar_2"));
	loading[4] = BitmapFactory.decodeResource(context.getResources(), RR.drawable("game_papayan_1"));
	loading[5] = BitmapFactory.decodeResource(context.getResources(), RR.drawable("game_papayan_2"));
    }
    /**
     * Counts ticks; its parity also alternates the loading animation frames.
     */
    int tickcnt=0;
    /**
     * Drives the script through the lifecycle, one step per tick, and then schedules a redraw
     * whatever the state.
     */
    public void tick() {
	tickcnt++;
	if (state == -1) {
	    // The script's initialize entry returns -1 (0xffffffff) when loading is done; any other
	    // value is taken as a progress percentage for the loading bar.
	    int t = (Integer) call("initialize", null);
	    if (t == 0xffffffff)
		setstate(0);
	    else
		process = t;
	}
	else if (state == 0) {
	    // onDraw reads loading only while state is negative, so the bitmaps can be released once
	    // state 0 is reached.
	    loading = null;
	    call("start", null);
	    setstate(1);
	    // Views may be changed only on the UI thread, so the chat view is shown through
	    // runOnUiThread, and only if the content panel was marked visible.
	    if(CanvasActivity.instance!=null && CanvasActivity.instance.content.visible)
		CanvasActivity.instance.runOnUiThread(new Runnable() {
    		    
    		    public void run() {
    			CanvasActivity.instance.chat.setVisibility(View.VISIBLE);
    		    }
    		    
    		});
	}
	else if (state == 1) {
	    // Commands are handed to oncmd one at a time in arrival order, before the frame's execute,
	    // so the frame sees every command received since the last tick.
	    while(cmds.size()>0){
		Object x=cmds.elementAt(0);
		cmds.removeElementAt(0);
		call("oncmd",new Object[]{x});
	    }
	    // Latches this tick's key edges before execute, so the checkkey builtins inside execute
	    // see them.
	    getKeyState();
	    call("execute", null);
	}
	// invalidate is posted to the UI thread, which then calls onDraw.
	if(CanvasActivity.instance!=null)
	    CanvasActivity.instance.runOnUiThread(new Runnable() {
		
		public void run() {
		    invalidate();
		}
		
	    });
    }
    
    /**
     * While running, slot 0 of canvass is swapped for the canvas passed in each frame, so
     * setbuffer(0) inside paint draws on screen. On first use a null bitmap is added to keep
     * buffers and canvass aligned. The canvas field itself is left unchanged, so paint must select
     * a buffer.
     */
    public void onDraw(final Canvas canvas) {
	if (state >= 0) {
	    if(canvass.size()==0){
		canvass.add(canvas);
		buffers.addElement(null);
	    }else{
		canvass.set(0, canvas);
	    }
	    call("paint", null);
	    
	}
	else {
	    // Loading screen: uiprocess creeps one point per frame toward process, the bar alternates
	    // between frames 2 and 3, and the mascot alternates between frames 4 and 5. The mascot
	    // slides across the frame by uiprocess percent; for example, with a 200-pixel frame at 50
	    // percent it sits 100 pixels right of px.
	    if(uiprocess<process)uiprocess++;
	    int px=(getWidth()-loading[1].getWidth())/2;
	    int py=(getHeight()-loading[1].getHeight())/2;
	    canvas.drawBitmap(loading[0], 0,0,papaya.font);
	    canvas.drawBitmap(loading[1],px,py,papaya.font);
	    canvas.drawBitmap(loading[tickcnt%2+2], px + 2, py + 74,papaya.font);
	    canvas.drawBitmap(loading[tickcnt%2+4], px + loading[1].getWidth()*uiprocess/100, py + 10,papaya.font);
	}
    }
	
    /**
     * Text form used by the print opcode: null gives "None", vectors are rendered recursively as
     * "[1,2]", byte arrays are decoded as UTF-8 and anything else uses toString.
     */
    private static final String str(Object value) {
	if (value == null)
	    return "None";
	if (value instanceof Integer)
	    return ((Integer) value).toString();
	if (value instanceof Vector) {
	    StringBuffer sb = new StringBuffer();
	    Vector v1 = (Vector) value;
	    sb.append("[");
	    for (int j = 0; j < v1.size(); j++) {
		if (j > 0)
		    sb.append(",");
		sb.append(str(v1.elementAt(j)));
	    }
	    sb.append("]");
	    return sb.toString();
	}
	return value instanceof byte[] ? util.utf8_decode(value) : value.toString();
    }
	
    private static String jsEscape(String s) {
	StringBuilder sb = new StringBuilder(s.length());
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    if (c == '\\' || c == '\'' || c == '"')
		sb.append('\\').append(c);
	    else if (c < 0x20 || c == '<' || c == '>' || c == '\u2028' || c == '\u2029')
		sb.append(String.format("\\u%04x", (int) c));
	    else
		sb.append(c);
	}
	return sb.toString();
    }
	
    /**
     * Little-endian 16-bit operand, sign-extended through the short cast so relative jumps can go
     * backward; the bytes FE FF read as -2.
     */
    private final int readShort() {
	return (short) ((code[PC++] & 0xff) | ((code[PC++] & 0xff) << 8));
    }
	
    /**
     * Little-endian 32-bit operand; the fourth byte supplies the sign.
     */
    private final int readInt() {
	return ((code[PC++] & 0xff) | ((code[PC++] & 0xff) << 8) | ((code[PC++] & 0xff) << 16) | ((code[PC++] & 0xff) << 24));
    }
    /**
     * Linear search by name; an unknown name returns null without running anything. The export's
     * global slot holds an int[] code address. The arguments become locals 0..n-1, which scripts
     * address as -1..-n. synchronized serializes tick, onDraw, touch handlers and dialog
     * callbacks, which all share PC, canvas and globals.
     */
    public synchronized Object call(String name, Object[] args) {
	int k = -1;
	for (int i = 0; i < externs.length; i++) {
	    if (externs[i].equals(name)) {
		k = i;
		break;
	    }
	}
	if (k == -1)
	    return null;
	    PC = ((int[]) globals.elementAt(externb[k]))[0];
	    Vector locals = new Vector();
	    if (args != null)
		for (int i = 0; i < args.length; i++)
		    locals.addElement(args[i]);
		    // startSp 0 makes this the outermost frame, so a return with sp at most 1 ends the run
		    // and sets retvalue.
		    execute(new Object[stackcache], locals, 0);
	return retvalue;
    }
    /**
     * Script truthiness: null, Integer 0 and empty Vector, byte[] or int[] are false, and every
     * other object, including any String, is true.
     */
    private final boolean checktrue(Object value) {
	if (value == null)
	    return false;
	if (value instanceof Integer)
	    return ((Integer) value).intValue() != 0;
	if (value instanceof Vector)
	    return ((Vector) value).size() != 0;
	if (value instanceof byte[])
	    return ((byte[]) value).length != 0;
	if (value instanceof int[])
	    return ((int[]) value).length != 0;
	return true;
    }
    /**
     * Ordering used by comparisons, in, find, count and sort. The same reference gives 0, and
     * integers compare by difference. Vectors compare element by element, then by length, so [1,2]
     * < [1,2,3]. Byte arrays compare as signed bytes, then by length. null sorts before any
     * non-null value, and other mixed types fall back to hashCode difference.
     */
    private final int cmp(Object left,Object right){
	int t;
	if(left==right){
	    return 0;
	}else if(left instanceof Integer && right instanceof Integer){
	    return ((Integer)left) - ((Integer)right);
	}else if(left instanceof Vector && right instanceof Vector){
	    Vector v1=(Vector)left;
	    Vector v2 = (Vector) right;
	    for (int j = 0; j < v1.size(); j++) {
		if (j >= v2.size())
		    break;
		t = cmp(v1.elementAt(j), v2.elementAt(j));
		if (t != 0) {
		    return t;
		}
	    }
	    return v1.size() - v2.size();
	}else if(left instanceof byte[] && right instanceof byte[]){
	    byte[] b1 = (byte[]) left;
	    byte[] b2 = (byte[]) right;
	    for (int j = 0; j < b1.length; j++) {
		if (j >= b2.length)
		    break;
		if(b1[j]>b2[j])return 1;
		if(b1[j]<b2[j])return -1;
	    }
	    return b1.length - b2.length;
	}else if (left == null || right == null)return left==null ? -1 : 1; 
	return left.hashCode()-right.hashCode();
    }
    /**
     * Recurses only into Vectors; byte arrays and other leaves are shared between the copy and the
     * original.
     */
    private final Object deepcopy(Object src) {
	if (src == null)
	    return src;
	if (src instanceof Vector) {
	    Vector v1 = (Vector) src;
	    Vector v2 = new Vector();
	    for (int j = 0; j < v1.size(); j++) {
		v2.addElement(deepcopy(v1.elementAt(j)));
	    }
	    return v2;
	}
	return src;
    }
    /**
     * Each opcode pops its operands from stack[sp-1] downward and pushes results at sp. Growing
     * replaces only this method's local stack array. invoke and return swap locals between frames
     * inside the same loop, so script-to-script calls never recurse in Java. The loop ends on
     * halt, on return from the outermost frame, or on any Throwable, which is logged.
     */
    private final void execute(Object[] stack, Vector locals, int startSp) {
	boolean running = true;
	int sp = startSp;
	int tt;
	while (running) {
	    try {
		switch (code[PC++]) {
		case 0:// halt
		    running = false;
		    break;
		case 1:// pop
		    sp--;
		    break;
		// Jump offsets are relative to PC after the operand byte. This form peeks at the tested
		// value and leaves it on the stack.
		case 2: {// tjmp8
		    int n = code[PC++];
		    if (checktrue(stack[sp - 1]))
			PC += n;
		}
			break;
		case 3: {// fjmp8
		    int n = code[PC++];
		    if (!checktrue(stack[sp - 1]))
			PC += n;
		}
			break;
		// Tests whether under is an element of top (by cmp) or a substring of it (decoded text);
		// it pushes 0 when found and 1 otherwise, and opcode 5 pushes the reverse.
		case 4: {// in
		    Object top = stack[--sp];
		    Object under = stack[--sp];
		    int n = 1;
		    if (top instanceof Vector) {
			Vector v1 = (Vector) top;
			for (int jj = 0; jj < v1.size(); jj++) {
			    if (cmp(v1.elementAt(jj), under) == 0) {
				n = 0;
				break;
			    }
			}
		    }
		    else if (top instanceof byte[]) {
			if (util.utf8_decode(top).indexOf(util.utf8_decode(under)) != -1) {
			    n = 0;
			}
		    }
		    stack[sp++] = new Integer(n);
		}
			break;
		case 5: {// iin
		    Object top = stack[--sp];
		    Object under = stack[--sp];
		    int n = 0;
		    if (top instanceof Vector) {
			Vector v1 = (Vector) top;
			for (int jj = 0; jj < v1.size(); jj++) {
			    if (cmp(v1.elementAt(jj), under) == 0) {
				n = 1;
				break;
			    }
			}
		    }
		    else if (top instanceof byte[]) {
			if (util.utf8_decode(top).indexOf(util.utf8_decode(under)) != -1) {
			    n = 1;
			}
		    }
		    stack[sp++] = new Integer(n);
		}
			break;
		case 6: {// neg
		    int n = -((Integer) stack[--sp]).intValue();
		    stack[sp++] = new Integer(n);
		}
			break;
		case 7: {// not
		    Object top = stack[--sp];
		    int n = (checktrue(top) ? 0 : 1);
		    stack[sp++] = new Integer(n);
		}
			break;
		// Swaps the operands so the Integer count ends up in top, making the operation symmetric:
		// [1,2]*3 and 3*[1,2] both give [1,2,1,2,1,2], and "ab"*2 gives "abab".
		case 8: {// mul
		    Object top = stack[--sp];
		    Object under = stack[--sp];
		    if (!(top instanceof Integer)) {
			Object s = top;top = under;under = s;
		    }
		    int n = ((Integer) top).intValue();
		    Object o = null;
		    if (under instanceof Integer)
			o = new Integer(((Integer) under).intValue() * n);
		    else if (under instanceof Vector) {
			Vector v1 = (Vector) under;
			Vector v2 = new Vector();
			for (int j = 0; j < n; j++) {
			    for (int k = 0; k < v1.size(); k++) {
				v2.addElement(v1.elementAt(k));
			    }
			}
			o = v2;
		    }
		    else if (under instanceof byte[]) {
			byte[] b1 = (byte[]) under;
			byte[] b2 = new byte[b1.length * n];
			for (int j = 0; j < n; j++) {
			    System.arraycopy(b1, 0, b2, b1.length * j, b1.length);
			}
			o = b2;
		    }
		    stack[sp++] = o;
		}
			break;
		// The right operand is on top, so pushing 7 then 2 yields 7/2 = 3.
		case 9: {// div
		    int u1 = (Integer) stack[--sp];
		    int u2 = (Integer) stack[--sp];
		    stack[sp++] = new Integer(u2 / u1);
		}
			break;
		// For byte[] on the left this is formatting: %d inserts the next argument as a decimal, %s
		// inserts the next byte string and %% inserts a single %, and other letters after % emit
		// nothing. A single right-hand value is wrapped as a one-element argument list. For
		// example, "x=%d" % 5 gives "x=5".
		case 10: {// mod
		    Object top = stack[--sp];
		    Object under = stack[--sp];
		    Object o = null;
		    if (under instanceof Integer)
			o = new Integer(((Integer) under).intValue() % ((Integer) top).intValue());
		    else if (under instanceof byte[]) {
			byte[] o2 = (byte[]) under;
			ByteArrayOutputStream o3 = new ByteArrayOutputStream();
			Object[] args;
			if (!(top instanceof Vector)) {
			    args = new Object[1];
			    args[0] = top;
			} else {
			    Vector v1 = (Vector) top;
			    args = new Object[v1.size()];
			    for (int p = 0; p < v1.size(); p++)
				args[p] = v1.elementAt(p);
			}
			for (int m = 0, m1 = 0; m < o2.length; m++) {
			    if (o2[m] == '%') {
				m++;
				if (o2[m] == '%') {
				    o3.write('%');
				}
				else if (o2[m] == 'D' || o2[m] == 'd') {
				    byte[] b2 = String.valueOf(((Integer) args[m1++]).intValue()).getBytes();
				    try {
					o3.write(b2);
				    }
				    catch (IOException e) {
				    }
				}
				else if (o2[m] == 'S' || o2[m] == 's')
				    try {
					o3.write((byte[]) args[m1++]);
				    }
				    catch (IOException e) {
				    }
			    }
			    else
				o3.write(o2[m]);
			}
			try {
			    
			    o3.close();
			}
			catch (IOException e) {
			}
			o = o3.toByteArray();
		    }
		    stack[sp++] = o;
		}
			break;
		// The top operand's type picks the operation; vectors and byte arrays are concatenated in
		// push order into a new object, leaving both inputs unchanged.
		case 11: {// add
		    Object top = stack[--sp];
		    Object under = stack[--sp];
		    Object o = null;
		    if (top instanceof Integer)
			o = new Integer(((Integer) top).intValue() + ((Integer) under).intValue());
		    else if (top instanceof Vector) {
			Vector v1 = (Vector) top;
			Vector v2 = (Vector) under;
			Vector v3 = new Vector();
			for (int j = 0; j < v2.size(); j++) {
			    v3.addElement(v2.elementAt(j));
			}
			for (int j = 0; j < v1.size(); j++) {
			    v3.addElement(v1.elementAt(j));
			}
			o = v3;
		    }
		    else if (top instanceof byte[]) {
			byte[] b1 = (byte[]) top;
			byte[] b2 = (byte[]) under;
			byte[] b3 = new byte[b1.length + b2.length];
			System.arraycopy(b2, 0, b3, 0, b2.length);
			System.arraycopy(b1, 0, b3, b2.length, b1.length);
			o = b3;
		    }
		    stack[sp++] = o;
		}
			break;
		case 12: {// sub
		    int u1 = (Integer) stack[--sp];
		    int u2 = (Integer) stack[--sp];
		    stack[sp++] = new Integer(u2 - u1);
		}
			break;
		// Negative indexes count from the end for vectors and byte arrays: index -1 of [a,b,c]
		// gives c. Indexing a byte array yields a new one-byte array, while int[] and String[] get
		// no negative adjustment.
		case 13: {// index
		    Object top = stack[--sp];
		    Object under = stack[--sp];
		    Object o = null;
		    if (under instanceof Vector) {
			Vector v2 = (Vector) under;
			int n = ((Integer) top).intValue();
			if (n < 0) {
			    n += v2.size();
			}
			o = v2.elementAt(n);
		    }
		    else if (under instanceof byte[]) {
			byte[] b2 = (byte[]) under;
			int n = ((Integer) top).intValue();
			if (n < 0) {
			    n += b2.length;
			}
			o = new byte[1];
			((byte[]) o)[0] = b2[n];
		    }
		    else if (under instanceof int[]) {
			int[] a1 = (int[]) under;
			o = new Integer(a1[((Integer) top).intValue()]);
		    }
		    else if (under instanceof String[]) {
			String[] a2 = (String[]) under;
			o = a2[((Integer) top).intValue()];
		    }
		    stack[sp++] = o;
		}
			break;
		case 14: {// shl
		    int u1 = (Integer) stack[--sp];
		    int u2 = (Integer) stack[--sp];
		    stack[sp++] = new Integer(u2 << u1);
		}
			break;
		case 15: {// shr
		    int u1 = (Integer) stack[--sp];
		    int u2 = (Integer) stack[--sp];
		    stack[sp++] = new Integer(u2 >> u1);
		}
			break;
		case 16: {// and
		    int u1 = (Integer) stack[--sp];
		    int u2 = (Integer) stack[--sp];
		    stack[sp++] = new Integer(u2 & u1);
		}
			break;
		case 17: {// or
		    int u1 = (Integer) stack[--sp];
		    int u2 = (Integer) stack[--sp];
		    stack[sp++] = new Integer(u2 | u1);
		}
			break;
		case 18: {// xor
		    int u1 = (Integer) stack[--sp];
		    int u2 = (Integer) stack[--sp];
		    stack[sp++] = new Integer(u2 ^ u1);
		}
			break;
		// Shallow copy: a new Vector holding the same element references, or a new byte array with
		// the same bytes.
		case 19: {// copy
		    Object top = stack[--sp];
		    if (top instanceof Vector) {
			Vector v1 = (Vector) top;
			Vector v2 = new Vector();
			for (int j = 0; j < v1.size(); j++)
			    v2.addElement(v1.elementAt(j));
			stack[sp++] = v2;
		    }
		    else if (top instanceof byte[]) {
			byte[] b1 = (byte[]) top;
			byte[] b2 = new byte[b1.length];
			System.arraycopy(b1, 0, b2, 0, b1.length);
			stack[sp++] = b2;
		    }
		}
			break;
		// Keeps elements from n to the end; n = 1 on [a,b,c] gives [b,c] and n = -1 gives [c].
		case 20: {// slice_to_big
		    int n = (Integer) stack[--sp];
		    Object top = stack[--sp];
		    Object o = null;
		    if (top instanceof Vector) {
			Vector v1 = (Vector) top;
			if (n < 0) {
			    n += v1.size();
			}
			Vector v2 = new Vector();
			for (int j = n; j < v1.size(); j++) {
			    v2.addElement(v1.elementAt(j));
			}
			o = v2;
		    }
		    else if (top instanceof byte[]) {
			byte[] b1 = (byte[]) top;
			if (n < 0) {
			    n += b1.length;
			}
			byte[] b2 = new byte[b1.length - n];
			System.arraycopy(b1, n, b2, 0, b2.length);
			o = b2;
		    }
		    stack[sp++] = o;
		}
			break;
		// Keeps the first n elements; n = -1 on [a,b,c] gives [a,b].
		case 21: {// slice_to_small
		    int n = (Integer) stack[--sp];
		    Object top = stack[--sp];
		    Object o = null;
		    if (top instanceof Vector) {
			Vector v1 = (Vector) top;
			if (n < 0) {
			    n += v1.size();
			}
			Vector v2 = new Vector();
			for (int j = 0; j < n; j++) {
			    v2.addElement(v1.elementAt(j));
			}
			o = v2;
		    }
		    else if (top instanceof byte[]) {
			byte[] b1 = (byte[]) top;
			if (n < 0) {
			    n += b1.length;
			}
			byte[] b2 = new byte[n];
			System.arraycopy(b1, 0, b2, 0, n);
			o = b2;
		    }
		    stack[sp++] = o;
		}
			break;
		// Stack order is object, start, end, with end popped first; both bounds may be negative,
		// so slice(1,-1) of [a,b,c,d] gives [b,c].
		case 22: {// slice
		    int m = (Integer) stack[--sp];
		    int n = (Integer) stack[--sp];
		    Object top = stack[--sp];
		    Object o = null;
		    if (top instanceof Vector) {
			Vector v1 = (Vector) top;
			if (n < 0) {
			    n += v1.size();
			}
			if (m < 0) {
			    m += v1.size();
			}
			Vector v2 = new Vector();
			for (int j = n; j < m; j++) {
			    v2.addElement(v1.elementAt(j));
			}
			o = v2;
		    }
		    else if (top instanceof byte[]) {
			byte[] b1 = (byte[]) top;
			if (n < 0) {
			    n += b1.length;
			}
			if (m < 0) {
			    m += b1.length;
			}
			byte[] b2 = new byte[m - n];
			System.arraycopy(b1, n, b2, 0, m - n);
			o = b2;
		    }
		    stack[sp++] = o;
		}
			break;
		// The operand byte is the count of stack values to log, joined with ", " in push order;
		// they are then dropped.
		case 23: {// print
		    int n = code[PC++];
		    String outs = "";
		    for (int m = 0; m < n; m++) {
			if (m > 0)
			    outs += ", ";
			outs += str(stack[sp - n + m]);
		    }
		    LogUtils.d("game output:" + outs);
		    sp -= n;
		}
			break;
		// With at most one slot in use this is the outermost frame: the top value becomes retvalue
		// and the run stops. Otherwise it pops the result, the return address and the caller's
		// locals that invoke stored, restores them, and leaves the result where the frame began.
		case 24: {// return
		    if (sp <= 1) {
			retvalue = stack[sp - 1];
			running = false;
		    }
		    else {
			Object top = stack[--sp];
			int[] a1 = (int[]) stack[--sp];
			Vector v1 = (Vector) stack[--sp];
			locals = v1;
			stack[sp++] = top;
			PC = a1[0];
		    }
		}
			break;
		case 25: {// tjmp16, keeps the tested value
		    int n = readShort();
		    if (checktrue(stack[sp - 1])) {
			PC += n;
		    }
		}
			break;
		case 26: {// fjmp16, keeps the tested value
		    int n = readShort();
		    if (!checktrue(stack[sp - 1])) {
			PC += n;
		    }
		}
			break;
		// A negative operand addresses a local (-1 is local 0, -3 is local 2) and a non-negative
		// one a global; setSize grows either vector with null slots so any index can be written.
		case 27: {// store
		    int n = readShort();
		    if (n < 0) {
			n = -n - 1;
			if (n > locals.size() - 1) {
			    locals.setSize(n + 1);
			}
			locals.setElementAt(stack[--sp], n);
		    }
		    else {
			if (n > globals.size() - 1) {
			    globals.setSize(n + 1);
			}
			globals.setElementAt(stack[--sp], n);
		    }
		}
			break;
		// Nulls the slot only if it already exists; otherwise nothing is created.
		case 28: {//clear
		    int n = readShort();
		    if (n < 0) {
			n = -n - 1;
			if (n < locals.size()) {
			    locals.setElementAt(null, n);
			}
		    }
		    else {
			if (n < globals.size()) {
			    globals.setElementAt(null, n);
			}
		    }
		}
			break;
		// Spreads the first n elements of a Vector or int[] onto the stack, enlarging the array
		// first if they would not fit; the Vector must have at least n elements.
		case 29: {//unpack
		    Object top = stack[--sp];
		    int n = readShort();
		    if (top instanceof Vector) {
			Vector v1 = (Vector) top;
			if (sp - 1 + n >= stack.length) {
			    Object[] tmp = new Object[sp + n + stackcache];
			    System.arraycopy(stack, 0, tmp, 0, sp);
			    stack = tmp;
			}
			for (int j = 0; j < n; j++) {
			    stack[sp++] = v1.elementAt(j);
			}
		    }
		    else if (top instanceof int[]) {
			int[] a1 = (int[]) top;
			if (sp - 1 + n >= stack.length) {
			    Object[] tmp = new Object[sp + n + stackcache];
			    System.arraycopy(stack, 0, tmp, 0, sp);
			    stack = tmp;
			}
			for (int j = 0; j < n; j++) {
			    stack[sp++] = new Integer(a1[j]);
			}
		    }
		}
			break;
		case 30: {// nop
		}
			break;
		// Pushes a 32-bit literal; every push opcode enlarges the stack by stackcache when fewer
		// than two free slots remain.
		case 31: {// ldci
		    if (sp + 1 >= stack.length) {
			Object[] tmp = new Object[stack.length + stackcache];
			System.arraycopy(stack, 0, tmp, 0, sp);
			stack = tmp;
		    }
		    stack[sp++] = new Integer(readInt());
		}
			break;
		// Reading a slot past the end of locals or globals gives null rather than failing.
		case 32: {// loads
		    int n = readShort();
		    Object o = null;
		    if (n < 0) {
			n = -n - 1;
			o = n < locals.size() ? locals.elementAt(n) : null;
		    }
		    else {
			o = n < globals.size() ? globals.elementAt(n) : null;
		    }
		    if (sp + 1 >= stack.length) {
			Object[] tmp = new Object[stack.length + stackcache];
			System.arraycopy(stack, 0, tmp, 0, sp);
			stack = tmp;
		    }
		    stack[sp++] = o;
		}
			break;
		// Collects the top n values in push order: pushing 1, 2, 3 and then array 3 gives [1,2,3].
		case 33: {// array
		    int n = readShort();
		    Vector v1 = new Vector();
		    for (int j = sp - n; j < sp; j++)
			v1.addElement(stack[j]);
		    sp -= n;
		    if (sp + 1 >= stack.length) {
			Object[] tmp = new Object[stack.length + stackcache];
			System.arraycopy(stack, 0, tmp, 0, sp);
			stack = tmp;
		    }
		    stack[sp++] = v1;
		}
			break;
		// Inline string literal: a 16-bit length followed by that many bytes, copied out of code
		// so scripts can mutate the copy.
		case 34: {// strl
		    int n=readShort();
		    byte[] b1=new byte[n];
		    System.arraycopy(code, PC, b1,0,n);
		    PC+=n;
		    if(sp+1>=stack.length){
			Object[] tmp = new Object[stack.length + stackcache];
			System.arraycopy(stack, 0, tmp, 0, sp);
			stack = tmp;
		    }
		    stack[sp++]=b1;
		}
		    break;
		// Unconditional relative jump; the offset is measured from the byte after the operand.
		case 35: {// b16
		    int n = readShort();
		    PC += n;
		}
			break;
		// Unlike opcodes 25 and 26, these pop the tested value before jumping.
		case 36: {// tjmp16
		    int n = readShort();
		    Object top = stack[--sp];
		    if (checktrue(top)) {
			PC += n;
		    }
		}
			break;
		case 37: {// fjmp16
		    int n = readShort();
		    Object top = stack[--sp];
		    if (!checktrue(top)) {
			PC += n;
		    }
		}
			break;
		case 38: {// b8
		    int n = code[PC++];
		    PC += n;
		}
			break;
		// Pushes a sign-extended 16-bit literal.
		case 39: {// ldcs
		    if (sp + 1 >= stack.length) {
			Object[] tmp = new Object[stack.length + stackcache];
			System.arraycopy(stack, 0, tmp, 0, sp);
			stack = tmp;
		    }
		    stack[sp++] = new Integer(readShort());
		}
			break;
		// Compares the second value against the top through cmp and pushes 1 or 0; pushing 2 then
		// 5 and running lt gives 1.
		case 40: {// lt
		    int m = cmp(stack[sp - 2], stack[sp - 1]);
		    sp -= 2;
		    stack[sp++] = new Integer(m<0 ? 1 : 0);
		}
			break;
		case 41: {// gt
		    int m = cmp(stack[sp - 2], stack[sp - 1]);
		    sp -= 2;
		    stack[sp++] = new Integer(m>0 ? 1 : 0);
		}
			break;
		case 42: {// le
		    int m = cmp(stack[sp - 2], stack[sp - 1]);
		    sp -= 2;
		    stack[sp++] = new Integer(m<=0 ? 1 : 0);
		}
			break;
		case 43: {// ge
		    int m = cmp(stack[sp - 2], stack[sp - 1]);
		    sp -= 2;
		    stack[sp++] = new Integer(m>=0 ? 1 : 0);
		}
			break;
		case 44: {// eq
		    int m = cmp(stack[sp - 2], stack[sp - 1]);
		    sp -= 2;
		    stack[sp++] = new Integer(m==0 ? 1 : 0);
		}
			break;
		case 45: {// ne
		    int m = cmp(stack[sp - 2], stack[sp - 1]);
		    sp -= 2;
		    stack[sp++] = new Integer(m!=0 ? 1 : 0);
		}
			break;
		// The builtin number comes first, then the argument count. A negative count means the last
		// argument is a Vector to spread: with -2 and a three-element vector the builtin gets 1 +
		// 3 = 4 arguments. Every builtin leaves exactly one result, null when it has none.
		case 46: {// invoke_builtin
		    int op = code[PC++];
		    int argc = code[PC++];
		    if (argc < 0) {
			Object top = stack[--sp];
			if (top instanceof Vector) {
			    Vector v1 = (Vector) top;
			    if (sp - 1 + v1.size() >= stack.length) {
				Object[] tmp = new Object[sp + v1.size() + stackcache];
				System.arraycopy(stack, 0, tmp, 0, sp);
				stack = tmp;
			    }
			    for (int j = 0; j < v1.size(); j++) {
				stack[sp++] = v1.elementAt(j);
			    }
			    argc = -argc - 1 + v1.size();
			}
		    }
		    Object[] argv = new Object[argc];
		    System.arraycopy(stack, sp - argc, argv, 0, argc);
		    sp -= argc;
		    Object o = null;
		    switch (op) {
			// Sleeps for argv[0] milliseconds by spinning with Thread.yield, holding the call lock
			// the whole time.
			case 0: {
			    long l = System.currentTimeMillis() + ((Integer) argv[0]).intValue();
			    Thread.yield();
			    while (l > System.currentTimeMillis()) {
				Thread.yield();
			    }
			}
			    break;
			// random: with no arguments, the absolute value of a draw from generator 0; with a
			// limit, that value modulo the limit, so random(6) lies in 0..5; a second argument
			// picks the generator.
			case 1:
			    tt = Math.abs(argc <= 1 ? rand[0].nextInt() : rand[((Integer) argv[1]).intValue()].nextInt());
			    if (argc > 0)
				tt %= ((Integer) argv[0]).intValue();
			    o = new Integer(tt);
			    break;
			case 2:
			    o = new Integer(Math.abs(((Integer) argv[0]).intValue()));
			    break;
			// chr: keeps only the low 8 bits of the integer as a one-byte string.
			case 3:
			    o = new byte[1];
			    ((byte[]) o)[0] = (byte) ((Integer) argv[0]).intValue();
			    break;
			case 4:
			    o = (Integer.toHexString(((Integer) argv[0]).intValue())).getBytes();
			    break;
			// range: range(3) gives [0,1,2], range(2,5) gives [2,3,4] and range(5,0,-2) gives
			// [5,3,1]; a zero step meets neither loop condition and gives an empty list.
			case 5:
			    if (argc == 1) {
				tt = (Integer) argv[0];
				Vector v1 = new Vector();
				for (int t3 = 0; t3 < tt; t3++)
				    v1.addElement(new Integer(t3));
				o = v1;
			    }
			    else {
				int step;
				if (argc == 2)
				    step = 1;
				else
				    step = (Integer) argv[2];
				int p1 = (Integer) argv[0];
				int p2 = (Integer) argv[1];
				Vector v1 = new Vector();
				for (int p3 = p1; (step > 0 && p3 < p2) || (step < 0 && p3 > p2); p3 += step) {
				    v1.addElement(new Integer(p3));
				}
				o = v1;
			    }
			    break;
			// Milliseconds truncated to int, optionally divided by argv[0] to get coarser units.
			case 6:
			    tt = (int) System.currentTimeMillis();
			    o = new Integer(argc == 0 ? tt : tt / ((Integer) argv[0]).intValue());
			    break;
			case 7:
			    o = String.valueOf(((Integer) argv[0]).intValue()).getBytes();
			    break;
			case 8:
			    o = new Integer(sin(((Integer) argv[0]).intValue()));
			    break;
			// cos through the identity cos(x) = sin(90 - x), so it uses the same table.
			case 9:
			    o = new Integer(sin(90 - ((Integer) argv[0]).intValue()));
			    break;
			// len of a Vector, byte[] or int[]; any other type gives null.
			case 10:
			    if (argv[0] instanceof Vector) {
				o = new Integer(((Vector) argv[0]).size());
			    }
			    else if (argv[0] instanceof byte[]) {
				o = new Integer(((byte[]) argv[0]).length);
			    }
			    else if (argv[0] instanceof int[]) {
				o = new Integer(((int[]) argv[0]).length);
			    }
			    break;
			case 11:
			    if (argv[0] instanceof Vector) {
				Vector v1 = (Vector) argv[0];
				Vector v2 = new Vector();
				for (int jj = 0; jj < v1.size(); jj++)
				    v2.addElement(v1.elementAt(jj));
				o = v2;
			    }
			    break;
			case 12:
			    o = deepcopy(argv[0]);
			    break;
			// min, over several integer arguments or over the elements of a single Vector
			// argument; an empty Vector gives 0.
			case 13: {
			    int m = 0;
			    if (argc > 1) {
				for (int j = 0; j < argc; j++) {
				    if (j == 0 || ((Integer) argv[j]).intValue() < m)
					m = (Integer) argv[j];
				}
			    }
			    else if (argv[0] instanceof Vector) {
				Vector v1 = (Vector) argv[0];
				for (int j = 0; j < v1.size(); j++) {
				    if (j == 0 || ((Integer) v1.elementAt(j)).intValue() < m)
					m = (Integer) v1.elementAt(j);
				}
			    }
			    o = new Integer(m);
			}
			    break;
			case 14: {
			    int m = 0;
			    if (argc > 1) {
				for (int j = 0; j < argc; j++) {
				    if (j == 0 || ((Integer) argv[j]).intValue() > m)
					m = (Integer) argv[j];
				}
			    }
			    else if (argv[0] instanceof Vector) {
				Vector v1 = (Vector) argv[0];
				for (int j = 0; j < v1.size(); j++) {
				    if (j == 0 || ((Integer) v1.elementAt(j)).intValue() > m)
					m = (Integer) v1.elementAt(j);
				}
			    }
			    o = new Integer(m);
			}
			    break;
			// sum, either of the arguments or of a single Vector's elements; overflow wraps as
			// plain int addition.
			case 15: {
			    int m = 0;
			    if (argc > 1) {
				for (int j = 0; j < argc; j++) {
				    m += ((Integer) argv[j]).intValue();
				}
			    }
			    else if (argv[0] instanceof Vector) {
				Vector v1 = (Vector) argv[0];
				for (int j = 0; j < v1.size(); j++) {
				    m += ((Integer) v1.elementAt(j)).intValue();
				}
			    }
			    o = new Integer(m);
			}
			    break;
			// Mutates the vector in place and returns null, so scripts see the change through
			// every reference.
			case 16://append
			    if (argv[0] instanceof Vector) {
				Vector v1 = (Vector) argv[0];
				v1.addElement(argv[1]);
			    }
			    break;
			// pop removes and returns the element at argv[1], or the last one by default; -1 and
			// -2 count from the end.
			case 17: //pop
			    if (argv[0] instanceof Vector) {
				Vector v1 = (Vector) argv[0];
				int n = argc == 2 ? (Integer) argv[1] : -1;
				if (n < 0)
				    n += v1.size();
				o = v1.elementAt(n);
				v1.removeElementAt(n);
			    }
			    break;
			// A negative position counts from the end before insertElementAt, so -1 inserts before
			// the last element.
			case 18://insert
			    if (argv[0] instanceof Vector) {
				Vector v1 = (Vector) argv[0];
				int n = (Integer) argv[1];
				if (n < 0)
				    n += v1.size();
				v1.insertElementAt(argv[2], n);
			    }
			    break;
			// Removes every element equal to argv[1] under equals, not cmp, so byte strings match
			// only the same array object.
			case 19: //rmv
			    if (argv[0] instanceof Vector) {
				Vector v1 = (Vector) argv[0];
				while (v1.removeElement(argv[1]));
			    }
			    break;
			// find: returns the first index in [start, end) whose element compares equal by cmp,
			// or -1; both bounds may be negative.
			case 20: //find
			    if (argv[0] instanceof Vector) {
				Vector v1 = (Vector) argv[0];
				int n = argc > 2 ? (Integer) argv[2] : 0;
				int end = argc > 3 ? (Integer) argv[3] : v1.size();
				if (n < 0)
				    n += v1.size();
				if (end < 0)
				    end += v1.size();
				tt = -1;
				for (int j = n; j < end; j++) {
				    if (cmp(argv[1], v1.elementAt(j)) == 0) {
					tt = j;
					break;
				    }
				}
				o = new Integer(tt);
			    }
			    break;
			// Reverses in place, through a temporary copy, so other references see the new order.
			case 21://reverse
			    if (argv[0] instanceof Vector) {
				Vector v1 = (Vector) argv[0];
				Vector v2 = new Vector();
				for (int j = 0; j < v1.size(); j++) {
				    v2.addElement(v1.elementAt(v1.size() - 1 - j));
				}
				for (int j = 0; j < v2.size(); j++) {
				    v1.setElementAt(v2.elementAt(j), j);
				}
			    }
			    else if (argv[0] instanceof byte[]) {
				byte[] b1 = (byte[]) argv[0];
				byte[] b2 = new byte[b1.length];
				System.arraycopy(b1, 0, b2, 0, b1.length);
				for (int j = 0; j < b1.length; j++) {
				    b1[j] = b2[b2.length - 1 - j];
				}
			    }
			    break;
			// For byte strings only the first byte of argv[1] is counted, so count("banana","an")
			// counts the 'a' bytes and gives 3.
			case 22: //count
			    if (argv[0] instanceof Vector) {
				Vector v1 = (Vector) argv[0];
				int m = 0;
				for (int j = 0; j < v1.size(); j++) {
				    if (cmp(argv[1], v1.elementAt(j)) == 0)
					m++;
				}
				o = new Integer(m);
			    }
			    else if (argv[0] instanceof byte[]) {
				byte[] b1 = (byte[]) argv[0];
				byte[] b2 = (byte[]) argv[1];
				int m = 0;
				for (int j = 0; j < b1.length; j++) {
				    if (b1[j] == b2[0])
					m++;
				}
				o = new Integer(m);
			    }
			    break;
			// In-place exchange sort by cmp, quadratic in length; a true second argument reverses
			// the order, and equal elements are never swapped.
			case 23://sort
			{
			    boolean rev = false;
			    if (argc > 1) {
				rev = checktrue(argv[1]);
			    }
			    if (argv[0] instanceof Vector) {
				Vector v1 = (Vector) argv[0];
				for (int j = 0; j < v1.size(); j++) {
				    for (int jj = j + 1; jj < v1.size(); jj++) {
					int m = cmp(v1.elementAt(j), v1.elementAt(jj));
					if(m!=0 && (m>0)^rev){
					    Object swap=v1.elementAt(j);
					    v1.setElementAt(v1.elementAt(jj), j);
					    v1.setElementAt(swap, jj);
					}
				    }
				}
			    }
			}    
			    break;
			// A non-numeric string throws NumberFormatException, which ends the whole run through
			// the catch below.
			case 24: //atoi
			    o = new Integer(Integer.parseInt(util.utf8_decode(argv[0])));
			    break;
			// ord: returns the first byte as 0..255.
			case 25: //ord
			    o = new Integer(((byte[]) argv[0])[0] & 0xff);
			    break;
			// With one argument it splits on space, CR, LF and tab and drops leading empty pieces.
			// With a separator empty pieces are kept. A positive maxsplit caps the number of
			// pieces, so split("a,b,c", ",", 2) gives [a, "b,c"].
			case 26: //split
			{
			    int maxsplit = 0;
			    byte[] b1 = (byte[]) argv[0];
			    byte[] b2;
			    if (argc > 1) {
				b2 = (byte[]) argv[1];
				if (argc > 2) {
				    maxsplit = (Integer) argv[2];
				}
			    }
			    else
				b2 = new byte[1];
			    Vector v1 = new Vector();
			    // With one argument b2 is a one-byte dummy, so each whitespace match removes
			    // exactly one byte.
			    while (argc <= 1 || maxsplit <= 0 || (v1.size() + 1 < maxsplit)) {
				int p = -1;
				for (int j = 0; j <= b1.length - b2.length; j++) {
				    if (argc == 1) {
					if (b1[j] != 32 && b1[j] != 13 && b1[j] != 10 && b1[j] != 9)
					    continue;
					p = j;
					break;
				    }
				    boolean tr = true;
				    for (int q = 0; q < b2.length; q++) {
					if (tr && (b1[j + q] == b2[q]))
					    tr = true;
					else
					    tr = false;
				    }
				    if (tr) {
					p = j;
					break;
				    }
				}
				if (p != -1) {
				    if (argc > 1 || p > 0) {
					byte[] b3 = new byte[p];
					System.arraycopy(b1, 0, b3, 0, p);
					v1.addElement(b3);
				    }
				    byte[] b3 = new byte[b1.length - p - b2.length];
				    System.arraycopy(b1, b2.length + p, b3, 0, b1.length - p - b2.length);
				    b1 = b3;
				}
				if (p == -1)
				    break;
			    }
			    // The remaining bytes form the last piece; in whitespace mode an empty remainder
			    // is dropped.
			    if (argc > 1 || b1.length > 0)
				v1.addElement(b1);
			    o = v1;
			}
			    break;
			// join: writes the separator between consecutive pieces only; every element must be a
			// byte array.
			case 27: //join
			{
			    ByteArrayOutputStream o3 = new ByteArrayOutputStream();
			    byte[] b1 = (byte[]) argv[0];
			    Vector v1 = (Vector) argv[1];
			    for (int j = 0; j < v1.size(); j++) {
				if (j > 0)
				    o3.write(b1);
				o3.write((byte[]) v1.elementAt(j));
			    }
			    try {
				o3.close();
			    }
			    catch (IOException e) {
			    }
			    o = o3.toByteArray();
			}
			    break;
			// Trims space, LF, CR and tab from both ends; an all-blank string gives an empty
			// array.
			case 28: //strip
			{
			    byte[] b1 = (byte[]) argv[0];
			    int j = 0;
			    int l = b1.length;
			    while (j<b1.length) {
				if (b1[j] == 32 || b1[j] == '\n' || b1[j] == '\r' || b1[j] == '\t')
				    j++;
				else
				    break;
			    }
			    while (l>j) {
				if (b1[l - 1] == 32 || b1[l - 1] == '\n' || b1[l - 1] == '\r' || b1[l - 1] == '\t')
				    l--;
				else
				    break;
			    }
			    byte[] b2 = new byte[l - j];
			    System.arraycopy(b1, j, b2, 0, l - j);
			    o = b2;
			}
			    break;
			// Opcode 29 returns the first match start in [t1, t2) and opcode 30 keeps scanning and
			// returns the last; searching "abab" for "ab" gives 0 and 2 respectively, and -1 when
			// absent.
			case 29://find substring
			case 30:
			{
			    byte[] b1 = (byte[]) argv[0];
			    byte[] b2 = (byte[]) argv[1];
			    int t1 = 0;
			    if (argc > 2) {
				t1 = (Integer) argv[2];
			    }
			    if (t1 < 0)
				t1 += b1.length;
			    int t2 = b1.length;
			    if (argc > 3) {
				t2 = (Integer) argv[3];
			    }
			    if (t2 < 0) {
				t2 += b1.length;
			    }
			    tt = -1;
			    for (int j = t1; j < t2; j++) {
				if (j > b1.length - b2.length)
				    break;
				boolean tr = true;
				int q = 0;
				for (; q < b2.length; q++) {
				    if (tr && (b1[j + q] == b2[q]))
					tr = true;
				    else
					tr = false;
				}
				if (tr) {
				    tt = j;
				    if (op == 29) {
					break;
				    }
				}
			    }
			    o = new Integer(tt);
			}
			    break;
			// Replaces every match, scanning left to right and resuming after the inserted text,
			// so the replacement is never rescanned: replace("aaa","a","bb") gives "bbbbbb".
			case 31: //replace
			{
			    byte[] b1 = (byte[]) argv[0];
			    byte[] b2 = (byte[]) argv[1];
			    byte[] b3 = (byte[]) argv[2];
			    int j = 0;
			    while (j<=b1.length - b2.length) {
				boolean tr = true;
				for (int q = 0; q < b2.length; q++) {
				    if (tr && (b1[j + q] == b2[q]))
					tr = true;
				    else
					tr = false;
				}
				if (tr) {
				    byte[] b4 = new byte[b1.length - b2.length + b3.length];
				    System.arraycopy(b1, 0, b4, 0, j);
				    System.arraycopy(b3, 0, b4, j, b3.length);
				    System.arraycopy(b1, b2.length + j, b4, b3.length + j, b1.length - j - b2.length);
				    b1 = b4;
				    j += b3.length;
				    j--;
				}
				j++;
			    }
			    o = b1;
			}
			    break;
			// pack: format letters are b (one byte), h (16-bit little-endian), i (32-bit
			// little-endian), s (16-bit length then bytes) and o (util.dumps); other letters
			// consume nothing. For example, pack("hs", [258, "ab"]) gives 02 01 02 00 61 62.
			case 32: //pack
			{
			    ByteArrayOutputStream o3 = new ByteArrayOutputStream();
			    byte[] b1 = (byte[]) argv[0];
			    Vector v1 = (Vector) argv[1];
			    int m = 0;
			    for (int j = 0; j < b1.length; j++) {
				if (b1[j] == 'b')
				    o3.write(((Integer) v1.elementAt(m++)).intValue());
				else if (b1[j] == 'h') {
				    tt = (Integer) v1.elementAt(m++);
				    o3.write(tt & 0xff);
				    o3.write((tt >> 8) & 0xff);
				}
				else if (b1[j] == 'i') {
				    tt = (Integer) v1.elementAt(m++);
				    o3.write(tt & 0xff);
				    o3.write((tt >> 8) & 0xff);
				    o3.write((tt >> 16) & 0xff);
				    o3.write((tt >> 24) & 0xff);
				}
				else if (b1[j] == 's') {
				    byte[] b2 = (byte[]) v1.elementAt(m++);
				    tt = b2.length;
				    o3.write(tt & 0xff);
				    o3.write((tt >> 8) & 0xff);
				    o3.write(b2);
				}
				else if (b1[j] == 'o') {
				    o3.write(util.dumps(v1.elementAt(m++)));
				}
			    }
			    try {
				o3.close();
			    }
			    catch (IOException e) {
			    }
			    o = o3.toByteArray();
			}
			    break;
			// Mirrors pack: h reads unsigned 16-bit values, while i reassembles a full 32-bit int,
			// so negative values survive the round trip.
			case 33: //unpack
			{
			    byte[] b1 = (byte[]) argv[0];
			    ByteArrayInputStream o4 = new ByteArrayInputStream((byte[]) argv[1]);
			    Vector v1 = new Vector();
			    for (int j = 0; j < b1.length; j++) {
				if (b1[j] == 'b')
				    v1.addElement(new Integer(o4.read()));
				else if (b1[j] == 'h') {
				    v1.addElement(new Integer(o4.read() | (o4.read() << 8)));
				}
				else if (b1[j] == 'i') {
				    v1.addElement(new Integer(o4.read() | (o4.read() << 8) | (o4.read() << 16) | (o4.read() << 24)));
				}
				else if (b1[j] == 's') {
				    int u1 = (int) (o4.read() | (o4.read() << 8));
				    byte[] b2 = new byte[u1];
				    o4.read(b2);
				    v1.addElement(b2);
				}
				else if (b1[j] == 'o') {
				    v1.addElement(util.loads(o4));
				}
			    }
			    o = v1;
			}
			    break;
			case 34:
			    o = util.dumps(argv[0]);
			    break;
			case 35:
			    o = util.loads((byte[]) argv[0]);
			    break;
			// Substring, length, lower and upper work on the decoded characters, not on bytes, so
			// multibyte UTF-8 text is indexed by character.
			case 36:
			    if (argc == 2)
				o = util.utf8_encode(((String) util.utf8_decode(argv[0])).substring(((Integer) argv[1]).intValue()));
			    else
				o = util.utf8_encode(((String) util.utf8_decode(argv[0])).substring(((Integer) argv[1]).intValue(), ((Integer) argv[2]).intValue()));
			    break;
			case 37:
			    o = new Integer(((String) util.utf8_decode(argv[0])).length());
			    break;
			case 38:
			    o = util.utf8_encode(((String) util.utf8_decode(argv[0])).toLowerCase());
			    break;
			case 39:
			    o = util.utf8_encode((String) ((String) util.utf8_decode(argv[0])).toUpperCase());
			    break;
			// Returns a new list of argv[0] zeros.
			case 40: {
			    Vector v2 = new Vector();
			    for (int j = 0; j < ((Integer) argv[0]).intValue(); j++)
				v2.addElement(new Integer(0));
			    o = v2;
			}
			    break;
			case 41:
			{
			    // Asks the game cache to fetch these keys; the results are read later with the
			    // next builtin.
			    String[] keys = new String[argv.length];
			    for (int j = 0; j < argv.length; j++) {
				keys[j] = util.utf8_decode(argv[j]);
			    }
			    EntryActivity.instance.getGameCache().requestData(keys);
			}
			    break;
			case 42: {
			    o = EntryActivity.instance.getGameCache().data((String) util.utf8_decode(argv[0]));
			}
			    break;
			// Sends [15, room, args...] over the shared connection.
			case 43:// send room
			{
			    Vector v2 = new Vector();
			    v2.addElement(new Integer(15));
			    v2.addElement(new Integer(room));
			    for (int j = 0; j < argv.length; j++)
				v2.addElement(argv[j]);
			    papaya.con.send(v2);
			}
			    break;
			// With no argument this selects buffer 0, which onDraw maps to the screen.
			case 44:// setbuffer
			    setbuffer(argc == 0 ? 0 : ((Integer) argv[0]).intValue());
			    break;
			// Creates a w-by-h ARGB_4444 offscreen buffer with its own canvas and returns its
			// index, for setbuffer and drawimage.
			case 45:// bimage
			{
			    Bitmap img = Bitmap.createBitmap(((Integer) argv[0]).intValue(), ((Integer) argv[1]).intValue(), Bitmap.Config.ARGB_4444);
			    Canvas cc = new Canvas(img);
			    buffers.addElement(img);
			    canvass.addElement(cc);
			    o = new Integer(buffers.size() - 1);
			}
			    break;
			// Returns the logical screen size from orientation, not the view's real size.
			case 46: //getscrnsize
			    o = new int[] { lw,lh };
			    break;
			// Accepts one packed RGB value or separate r, g, b: (255, 128, 0) becomes 0xff8000.
			case 48: //setcolor
			    if (argc == 1)
				gsetColor((Integer) argv[0]);
			    else
				gsetColor((((Integer) argv[0]).intValue() << 16) | (((Integer) argv[1]).intValue() << 8) | ((Integer) argv[2]).intValue());
			    break;
			case 50: //drawline
			    gdrawLine((Integer) argv[0], (Integer) argv[1], (Integer) argv[2], (Integer) argv[3]);
			    break;
			case 52: //drawrect
			    gdrawRect((Integer) argv[0], (Integer) argv[1], (Integer) argv[2], (Integer) argv[3]);
			    break;
			case 56: //fillrect
			    gfillRect((Integer) argv[0], (Integer) argv[1], (Integer) argv[2], (Integer) argv[3]);
			    break;
			// Any object is accepted; drawstr and fontheight treat only vFont specially and use
			// the shared paint for everything else.
			case 59: //setfont
			    currentFont = argc == 0 ? papaya.font : argv[0];
			    break;
			case 60: //fontheight
			    if (currentFont instanceof vFont)
				o = new Integer(((vFont) currentFont).height);
			    else
				o = new Integer(papaya.fontgetHeight());
			    break;
			// The anchor defaults to 0, which drawstr treats as top-left.
			case 62: //drawstr
			    drawstr((String) util.utf8_decode(argv[0]),
				    (Integer) argv[1], (Integer) argv[2], argc == 3 ? 0 : (Integer) argv[3]);
			    break;
			case 64: //setclip
			    gsetClip((Integer) argv[0], (Integer) argv[1], (Integer) argv[2], (Integer) argv[3]);
			    break;
			// CNG4 images take seven numeric arguments, or four plus an optional fifth; Bitmaps
			// take x, y and optional anchor, or x, y, anchor, w and h for a scaled draw.
			case 65: //drawimageclip
			    if (argv[0] instanceof CNG4) {
				if (argc >= 8)
				    ((CNG4) argv[0]).drawImage(((Integer) argv[1]).intValue(), ((Integer) argv[2]).intValue(), ((Integer) argv[3]).intValue(),
					((Integer) argv[4]).intValue(), ((Integer) argv[5]).intValue(), ((Integer) argv[6]).intValue(), ((Integer) argv[7]).intValue(),
					canvas);
				else
				    ((CNG4) argv[0]).drawImage(((Integer) argv[1]).intValue(), ((Integer) argv[2]).intValue(), ((Integer) argv[3]).intValue(), ((Integer) argv[4]).intValue(),
					argc == 6 ? ((Integer) argv[5]).intValue() : 0, canvas);
			    }
			    else if (argv[0] instanceof Bitmap) {
				if (argc >= 6)
				{
				    gdrawImage((Bitmap) argv[0], ((Integer) argv[1]).intValue(), ((Integer) argv[2]).intValue(), ((Integer) argv[3]).intValue(), 
					((Integer) argv[4]).intValue(), ((Integer) argv[5]).intValue());
				}
				else
				    gdrawImage((Bitmap) argv[0], ((Integer) argv[1]).intValue(), ((Integer) argv[2]).intValue(), argc >= 4 ? ((Integer) argv[3]).intValue() : 0);
			    }
			    break;
			// Draws the offscreen buffer with this index onto the current canvas; drawing buffer 0
			// draws its null placeholder bitmap.
			case 66://drawimage
			{
			    int x = (Integer) argv[1];
			    int y = (Integer) argv[2];
			    gdrawImage(buffers.elementAt(((Integer) argv[0]).intValue()), x, y, argc == 3 ? 0 : ((Integer) argv[3]).intValue());
			}
			    break;
			case 67://checkkey
			    o = new Integer(checkKey(((Integer) argv[0]).intValue()) ? 1 : 0);
			    break;
			case 68://checkctrlkey
			    o = new Integer(checkCtrlKey(((Integer) argv[0]).intValue()) ? 1 : 0);
			    break;
			case 69://checkdoublekey
			    o = new Integer(checkDoubleKey(((Integer) argv[0]).intValue()) ? 1 : 0);
			    break;
			case 70://update key
			    getKeyState();
			    break;
			// A new CNG4 is buffered at once unless a second argument of 0 is given.
			case 72:// cng
			{
			    CNG4 cng = new CNG4((byte[]) argv[0]);
			    if (argc == 1 || (Integer) argv[1] != 0)
				cng.buffer(-1, -1);
			    o = cng;
			}
			    break;
			// The translation stays on the current canvas for later draws until the script undoes
			// it.
			case 73:// translate
			    canvas.translate(((Integer) argv[0]).intValue(), ((Integer) argv[1]).intValue());
			    break;
			// Dispatches by argument types: a CNG4 takes two or three numbers, otherwise argv[0]
			// is a vFont buffered either for a text string or for a numeric value.
			case 74:// buffer
			    if (argv[0] instanceof CNG4) {
				if (argc == 4)
				    ((CNG4) argv[0]).buffer(((Integer) argv[1]).intValue(), ((Integer) argv[2]).intValue(), ((Integer) argv[3]).intValue());
				else
				    ((CNG4) argv[0]).buffer(((Integer) argv[1]).intValue(), argc == 3 ? ((Integer) argv[2]).intValue() : 0);
			    }
			    else if (argv[1] instanceof byte[]) {
				((vFont) argv[0]).buffer((String) util.utf8_decode(argv[1]), argc == 3 ? ((Integer) argv[2]).intValue() : 0);
			    }
			    else {
				((vFont) argv[0]).buffer(((Integer) argv[1]).intValue(), argc == 3 ? ((Integer) argv[2]).intValue() : 0);
			    }
			    break;
			case 76://loadfnt
			{
			    if (argc == 0)
				o = papaya.font;
			    else if (argc == 1) {
				o = new vFont((byte[]) argv[0]);
			    }
			}
			    break;
			// Argument order is font, then a byte-sized value, then an int passed first to
			// addColor; the returned value comes from addColor.
			case 78:// add_color
			    o = new Integer(((vFont) argv[0]).addColor(((Integer) argv[2]).intValue(), (byte) ((Integer) argv[1]).intValue()));
			    break;
			case 79 :// setfont_colorindex
			    ((vFont) argv[0]).setColorIndex((Integer) argv[1]);
			    break;
			// Intersects with the current clip and takes left, top, right and bottom, unlike
			// setclip, which replaces the clip and takes width and height.
			case 80: //setcngclip
			    canvas.clipRect(((Integer) argv[0]).intValue(), ((Integer) argv[1]).intValue(), ((Integer) argv[2]).intValue(), ((Integer) argv[3]).intValue());
			    break;
			// argv[0] is the seed and argv[1] picks one of the eight generators, making later
			// random draws repeatable.
			case 81:// rand_seed
			    rand[((Integer) argv[1]).intValue()].setSeed((long) ((Integer) argv[0]).intValue());
			    break;
			case 82 :// get model
			    o = new Integer(papaya.model);
			    break;
			case 83 :// get version
			    o = new Integer(papaya.version);
			    break;
			// Sends [58, room, gameid, foescore, args...].
			case 84://send game
			{
			    Vector v2 = new Vector();
			    v2.addElement(new Integer(58));
			    v2.addElement(new Integer(room));
			    v2.addElement(new Integer(gameid));
			    v2.addElement(new Integer(foescore));
			    for (int j = 0; j < argv.length; j++)
				v2.addElement(argv[j]);
			    papaya.con.send(v2);
			}
			    break;
			// BitmapFactory returns null for bytes it cannot decode, so scripts get null for a bad
			// image.
			case 85://optdecodepic
			    if (argv[0] instanceof byte[]) {
				o = BitmapFactory.decodeByteArray((byte[]) argv[0], 0, ((byte[]) argv[0]).length);
			    }
			    break;
			// Player ids come from the String[] passed to initialize and are returned as byte
			// strings.
			case 86://getids
			    o = new Vector();
			    for (int q = 0; q < ids.length; q++)
				((Vector) o).addElement(ids[q].getBytes());
			    break;
			// Arguments are player index, x, y, text size and background colour, with an optional
			// width (default 200) and height (default 100). A name wider than the width is cut and
			// given "...". The shared paint's text size is changed only for measuring and then
			// restored, because drawing code uses the same paint.
			case 87://setname
			{
			    if(CanvasActivity.instance!=null){
				final Object[] cargs=argv;
				CanvasActivity.instance.runOnUiThread(new Runnable() {
					
					public void run() {
					    int index=LangUtils.intValue(cargs[0]);
					    if(index<names.length){
						AbsoluteLayout layout=(AbsoluteLayout) CanvasActivity.instance.findViewById(RR.id("gameengine_layout"));
						TextView _nameLabel=new TextView(layout.getContext());
						String text=names[LangUtils.intValue(cargs[0])];
						_nameLabel.setTextSize((Integer)cargs[3]);
						_nameLabel.setVisibility(View.VISIBLE);
						_nameLabel.setBackgroundColor((Integer)cargs[4]);
						int width=200;
						if(cargs.length>=7){
						    width=((Integer)cargs[6]);
						}      
						float oldsize=papaya.font.getTextSize();
						papaya.font.setTextSize((Integer)cargs[3]);
						if(papaya.fontstringWidth(text)>width){
						    // The starting character count comes from an average width estimate;
						    // the two loops then step it up while the text still fits, and back
						    // down while the text plus "..." is too wide.
						    int fw=(int) papaya.font.measureText("NameRank")/8-1;
						    int j=Math.min(width/fw,text.length());
						    while(papaya.fontstringWidth(text.substring(0, j)+"...")<width && j< text.length()-1)j++;
						    while(papaya.fontstringWidth(text.substring(0, j)+"...")>width && j>1)j--;
						    text=text.substring(0, j)+"...";
						}
						papaya.font.setTextSize(oldsize);
						_nameLabel.setText(text);
						int height;
						papaya.fontgetHeight();
						if(cargs.length>=8) height=((Integer)cargs[7]); 
						else height=100;
						_nameLabel.setLayoutParams(new AbsoluteLayout.LayoutParams(
							width, height,
							LangUtils.intValue(cargs[1]), LangUtils.intValue(cargs[2])));
						layout.addView(_nameLabel);
						// Stored by index so dropname can remove it; adding the same index again
						// replaces the map entry while the old label stays in the layout.
						nameLabels.put(index, _nameLabel);
					    }
					}
				    });
			    }
			}
			    break;
			// The first call sends a score request [72, id, gameid, room, args...] and moves
			// _userScore to MIN_INT + 1, the pending marker. While pending, calls return MIN_INT.
			// Any other value is returned once and then reset to MIN_INT.
			case 88://getscore
			{
			    if (argv[0] instanceof Integer) {
				if (_userScore == MIN_INT) {
				    _userScore++;
				    Vector v2 = new Vector();
				    v2.addElement(new Integer(72));
				    v2.addElement(ids[(Integer) argv[0]]);
				    v2.addElement(new Integer(gameid));
				    v2.addElement(new Integer(room));
				    for (int j = 0; j < argv.length; j++)
					v2.addElement(argv[j]);
				    papaya.con.send(v2);
				}
				if (_userScore == MIN_INT + 1) {
				    o = new Integer(MIN_INT);
				}
				else {
				    o = new Integer(_userScore);
				    _userScore = MIN_INT;
				}
			    }
			}
			    break;
			// Arguments are x, y, width, height, font size, system colour and alpha, with colours
			// from index 7 on; colours are appended to the content's list, not replacing it.
			case 89://setcontent
			{
			    if(CanvasActivity.instance!=null){
				final Object[] cargs=argv;
				CanvasActivity.instance.runOnUiThread(new Runnable() {
					
					public void run() {
					    CanvasActivity.instance.chat.setLayoutParams(new AbsoluteLayout.LayoutParams(
						    (Integer)cargs[2], (Integer)cargs[3],
						    (Integer)cargs[0], (Integer)cargs[1]));
					    CanvasActivity.instance.content.visible=true;
					    CanvasActivity.instance.content.fontsize=(Integer)cargs[4];
					    CanvasActivity.instance.content.alpha=(Integer)cargs[6];
					    CanvasActivity.instance.content.syscolor=(Integer)cargs[5];
					    for(int i=7;i<cargs.length;i++){
						CanvasActivity.instance.content.colors.add((Integer)cargs[i]);
					    }
					}
				    });
			    }
			}
			    break;
			// Opens a 250x300 panel centred in the game layout, showing a web page for the player
			// at this index, with a Close button that removes the panel and closes the web view.
			case 91:// showhtml
			{
			    final int idindex=LangUtils.intValue(argv[0]);
			    ViewUtils.getHandler().runInHandlerThread(new Runnable() {
				PapayaWebViewManager web;
				LinearLayout x;
				public void run() {
				    if(papaya.engine!=null){				    
					AbsoluteLayout layout = (AbsoluteLayout) CanvasActivity.instance.findViewById(RR.id("gameengine_layout"));		
					x = new LinearLayout(context);
					x.setOrientation(LinearLayout.VERTICAL);
					x.setBackgroundColor(Color.argb(255, 0, 0, 0));
					x.setLayoutParams(new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT));
					x.setGravity(Gravity.CENTER);
					RelativeLayout y = new RelativeLayout(context);
					web = new PapayaWebViewManager(y);
					web.setActivityContext(CanvasActivity.instance);
					String url = String.format("%suserinfo_only?uid=%s",
						"http://w2.games.example:8080/a/", ids[idindex]);
					web.openUrl(url);
					x.addView(y,new RelativeLayout.LayoutParams(250,250));
					Button close = new Button(context);
					close.setText("Close");
					close.setOnClickListener(new Button.OnClickListener() {
					    public void onClick(View v) {
						ViewUtils.removeFromSuperView(x);
						web.close();
					    }
					});
					x.addView(close);
					layout.addView(x, new AbsoluteLayout.LayoutParams(250, 300, (layout.getWidth() - 250) / 2,
						(layout.getHeight() - 250 - 50) / 2));
				    }				    
				}
			    });
			}
			    break;
			// Sends [73, room, args...].
			case 92://send table
			{
			    Vector v2 = new Vector();
			    v2.addElement(new Integer(73));
			    v2.addElement(new Integer(room));
			    for (int j = 0; j < argv.length; j++)
				v2.addElement(argv[j]);
			    papaya.con.send(v2);
			}
			    break;
			// Closes the game activity only while an engine and an activity both exist.
			case 93: //exit game
			    if(papaya.engine!=null && CanvasActivity.instance!=null) 
				CanvasActivity.instance.finish();
			    
			    break;
			// Runs only when argv[0] is an integer score; the remaining arguments are decoded now
			// because the dialog callback runs later on another thread.
			case 94: //alertquit
			{
			    if(argv[0] instanceof Integer){		    
				final int quitscore=LangUtils.intValue(argv[0]);
				final Vector quitv=new Vector();				
				for(int i=1;i<argv.length;i++){
				    quitv.add(util.utf8_decode(argv[i]));
				}
				ViewUtils.getHandler().runInHandlerThread(new Runnable() {
					
					public void run() {
					    if(papaya.engine!=null && papaya.engine.room==room){
						new AlertDialog.Builder(context)
						.setTitle("Info")
						.setIcon(RR.drawable("alert_icon_warning"))
						.setMessage("Do you want to quit the game?")
						.setPositiveButton("YES", new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int whichButton) {
							// Attribute bit 2 sends the quit score through papaya.send; otherwise
							// bit 4 sends [35, room, strings...]. The two inserts at index 0 put
							// 35 ahead of room.
							if((gameattribute&2)>0){
							    papaya.send(68,room,quitscore);
							}else if((gameattribute&4)>0){
							    Vector v=quitv;
							    v.insertElementAt(new Integer(room), 0);
							    v.insertElementAt(new Integer(35),0);
							    papaya.con.send(v);
							}
						    }
						})
						.setNegativeButton("NO", new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int whichButton) {
						    }
						})
						.create().show();
					    }
					}
				    });
				
			    }
			}
			    break;
			case 95: //dropname
			{
			    if(CanvasActivity.instance!=null){
				final int index=LangUtils.intValue(argv[0]);
				CanvasActivity.instance.runOnUiThread(new Runnable() {
					
					public void run() {
					    if(nameLabels.get(index)!=null){
						AbsoluteLayout layout=(AbsoluteLayout) CanvasActivity.instance.findViewById(RR.id("gameengine_layout"));
						TextView _nameLabel;
						_nameLabel=(TextView) nameLabels.get(index);
						layout.removeView(_nameLabel);
						nameLabels.remove(index);
					    }
					}
				    });
			    }
			}
			    break;
			// Arguments are an alert id, message, icon resource and up to three button labels.
			// Pressing a button calls the script's alertClicked with the id, the button index 0 to
			// 2 and the label.
			case 96: //alert
			{
			    final Vector alertdata=new Vector();
			    for(int i=0;i<argv.length;i++){
				alertdata.add(argv[i]);
			    }
			    ViewUtils.getHandler().runInHandlerThread(new Runnable() {
				
				public void run() {
				    if(papaya.engine!=null ){
					AlertDialog dialog = new AlertDialog.Builder(context)
						.setTitle("Info")
						.setIcon(LangUtils.intValue(alertdata.get(2)))
						.setMessage(util.utf8_decode(alertdata.get(1)))
						.create();
					for(int i=3;i<Math.min(alertdata.size(), 6);i++){
					    final int ti=i;
					    if(ti==3){
						dialog.setButton(util.utf8_decode(alertdata.get(ti)),new DialogInterface.OnClickListener() {
						    
						    public void onClick(DialogInterface dialog, int whichButton) {
							papaya.engine.call("alertClicked", new Object[]{alertdata.get(0),new Integer(ti-3),alertdata.get(ti)});
						    }
						});
					    }else if(ti==4){
						dialog.setButton2(util.utf8_decode(alertdata.get(ti)),new DialogInterface.OnClickListener() {
						    
						    public void onClick(DialogInterface dialog, int whichButton) {
							papaya.engine.call("alertClicked", new Object[]{alertdata.get(0),new Integer(ti-3),alertdata.get(ti)});
						    }
						});
					    }else if(ti==5){
						dialog.setButton3(util.utf8_decode(alertdata.get(ti)),new DialogInterface.OnClickListener() {
						    
						    public void onClick(DialogInterface dialog, int whichButton) {
							papaya.engine.call("alertClicked", new Object[]{alertdata.get(0),new Integer(ti-3),alertdata.get(ti)});
						    }
						});
					    }
					}
					dialog.show();
				    }
				}
			    });
			}
			    break;
			// Sends the quit message chosen by attribute bits 2 and 4. It then makes the web page
			// navigate to a page named by argv[0], escaped for a JavaScript string, and closes the
			// game activity.
			case 97://quitgame
			    if((gameattribute&2)>0){
				papaya.send(68,room);
				
			    }else if((gameattribute&4)>0){
				Vector v=new Vector();
				v.add(new Integer(35));
				v.add(new Integer(room));
				
				for(int i=1;i<argv.length;i++){
				    v.add(util.utf8_decode(argv[i]));
				}
				papaya.con.send(v);
			    }
			    PapayaGameWebActivity.instance().getWebViewManager().callJS(String.format("document.location='papaya://slidenewpage?%s';", jsEscape(String.valueOf(util.utf8_decode(argv[0])))));
			    
			    if(CanvasActivity.instance!=null) CanvasActivity.instance.finish();
								    
			    break;
			// Returns null when the index is out of range or not an Integer.
			case 99: //getname
			    if (argv[0] instanceof Integer) {
				int index = (Integer) argv[0];
				if (index < names.length) {
				    o = util.utf8_encode(names[index]);
				}
			    }
			    break;
			// Returns 1 when bit 0x400 of the table attributes is set, else 0.
			case 101://table attribute 0x400
			    if ((papaya.engine.tableatt & 1024) > 0)
				o = new Integer(1);
			    else
				o = new Integer(0);
			    break;
			case 102://getplatform
			    o = new Integer(PapayaConfig.CLIENTTYPE);
		    }
		    // The result is pushed even for builtins that produce nothing, so each builtin call
		    // nets exactly one stack slot.
		    if (sp + 1 >= stack.length) {
			Object[] tmp = new Object[stack.length + stackcache];
			System.arraycopy(stack, 0, tmp, 0, sp);
			stack = tmp;
		    }
		    stack[sp++] = o;
		}
			break;
		// Before: [... addr, arg1..argn], where addr is the int[] from pushc8 or pushc16. The
		// arguments become the new locals, the caller's locals replace addr, and the return PC is
		// pushed above them. For example, with n = 2 at sp 5, slots 2 and 3 hold the frame and sp
		// becomes 4.
		case 47: {// invoke
		    int n = code[PC++];
		    if (n < 0) {
			Object top = stack[--sp];
			if (top instanceof Vector) {
			    Vector v1 = (Vector) top;
			    if (sp - 1 + v1.size() >= stack.length) {
				Object[] tmp = new Object[sp + v1.size() + stackcache];
				System.arraycopy(stack, 0, tmp, 0, sp);
				stack = tmp;
			    }
			    for (int j = 0; j < v1.size(); j++) {
				stack[sp++] = v1.elementAt(j);
			    }
			    n = -n - 1 + v1.size();
			}
		    }
		    int[] a1 = (int[]) stack[sp - n - 1];
		    Vector v2 = locals;
		    locals = new Vector();
		    for (int j = sp - n; j < sp; j++)
			locals.addElement(stack[j]);
		    stack[sp - (n + 1)] = v2;
		    if (sp - (n + 1) + 1 + 1 >= stack.length) {
			Object[] tmp = new Object[stack.length + stackcache];
			System.arraycopy(stack, 0, tmp, 0, sp - (n + 1) + 1);
			stack = tmp;
		    }
		    sp -= (n + 1) - 1;
		    stack[sp++] = new int[] { PC };
		    PC = a1[0];
		}
			break;
		// Pushes a signed 8-bit literal.
		case 48: {// gpushc
		    if (sp + 1 >= stack.length) {
			Object[] tmp = new Object[stack.length + stackcache];
			System.arraycopy(stack, 0, tmp, 0, sp);
			stack = tmp;
		    }
		    stack[sp++] = new Integer(code[PC++]);
		}
			break;
		// Pops the tested value, then jumps by a signed 8-bit offset.
		case 49: {// tjmp8_s
		    int n = code[PC++];
		    Object top = stack[--sp];
		    if (checktrue(top)) {
			PC += n;
		    }
		}
			break;
		case 50: {// fjmp8_s
		    int n = code[PC++];
		    Object top = stack[--sp];
		    if (!checktrue(top)) {
			PC += n;
		    }
		}
			break;
		// Stack order is value, container, index: container[index] = value, with negative indexes
		// from the end for vectors and byte arrays. A byte array takes the low byte of an Integer
		// or the first byte of a one-byte string.
		case 51: {// seti8
		    Object top = stack[--sp];
		    Object under = stack[--sp];
		    Object third = stack[--sp];
		    if (under instanceof Vector) {
			Vector v2 = (Vector) under;
			int n = ((Integer) top).intValue();
			if (n < 0) {
			    n += v2.size();
			}
			v2.setElementAt(third, n);
		    }
		    else if (under instanceof byte[]) {
			byte[] b2 = (byte[]) under;
			int n = ((Integer) top).intValue();
			if (n < 0) {
			    n += b2.length;
			}
			if (third instanceof Integer) {
			    b2[n] = (byte) ((Integer) third).intValue();
			}
			else
			    b2[n] = ((byte[]) third)[0];
		    }
		    else if (under instanceof int[]) {
			int[] a1 = (int[]) under;
			a1[((Integer) top).intValue()] = (Integer) third;
		    }
		    else if (under instanceof String[]) {
			String[] a2 = (String[]) under;
			a2[((Integer) top).intValue()] = (String) third;
		    }
		}
			break;
		// Pushes a code address as int[], relative to the PC after the operand; this is the form
		// that invoke and call read.
		case 52: {// pushc16
		    if (sp + 1 >= stack.length) {
			Object[] tmp = new Object[stack.length + stackcache];
			System.arraycopy(stack, 0, tmp, 0, sp);
			stack = tmp;
		    }
		    stack[sp++] = new int[] { readShort() + PC };
		}
			break;
		case 53: {// pushc8
		    if (sp + 1 >= stack.length) {
			Object[] tmp = new Object[stack.length + stackcache];
			System.arraycopy(stack, 0, tmp, 0, sp);
			stack = tmp;
		    }
		    stack[sp++] = new int[] { code[PC++] + PC };
		}
			break;
		// Eight-bit slot forms of loads, store and clear, with the same encoding: negative for
		// locals, non-negative for globals.
		case 54: {// loadi8
		    int n = code[PC++];
		    Object o = null;
		    if (n < 0) {
			n = -n - 1;
			o = n < locals.size() ? locals.elementAt(n) : null;
		    }
		    else {
			o = n < globals.size() ? globals.elementAt(n) : null;
		    }
		    if (sp + 1 >= stack.length) {
			Object[] tmp = new Object[stack.length + stackcache];
			System.arraycopy(stack, 0, tmp, 0, sp);
			stack = tmp;
		    }
		    stack[sp++] = o;
		}
			break;
		case 55: {// store8
		    int n = code[PC++];
		    if (n < 0) {
			n = -n - 1;
			if (n > locals.size() - 1) {
			    locals.setSize(n + 1);
			}
			locals.setElementAt(stack[--sp], n);
		    }
		    else {
			if (n > globals.size() - 1) {
			    globals.setSize(n + 1);
			}
			globals.setElementAt(stack[--sp], n);
		    }
		}
			break;
		case 56:// clear8
		{
		    int n = code[PC++];
		    if (n < 0) {
			n = -n - 1;
			if (n < locals.size()) {
			    locals.setElementAt(null, n);
			}
		    }
		    else {
			if (n < globals.size()) {
			    globals.setElementAt(null, n);
			}
		    }
		}
			break;
		// Skips operand bytes up to and including the next zero byte.
		case 57:// embrace
		{
		    while (code[PC++] != 0);
		}
			break;
		// Adds one to an Integer local; the operand always names a local, and a missing local is
		// left alone.
		case 58: // incri8
		{
		    int n = code[PC++];
		    n = -n - 1;
		    if (n < locals.size()) {
			locals.setElementAt(new Integer(((Integer) locals.elementAt(n)).intValue() + 1), n);
		    }
		}
		    break;
		}
	    }
	    catch (Throwable e1) {
		StringBuffer sb = new StringBuffer();
		sb.append(e1.toString());
		sb.append("position:" + PC + " total:" + (code == null ? "null" : ("" + code.length)));
		sb.append('\n');
		if (code != null) {
		    // Appends the bytes after the last zero byte of code as characters.
		    int k = code.length - 1;
		    while (code[k] != 0)
			k--;
		    for (k++; k < code.length; k++) {
			sb.append((char) code[k]);
		    }
		    sb.append('\n');
		}
		// Walks PC back until the three bytes ending at PC read '9', 'D', 'g', or until PC drops
		// below 3; if found, the zero-terminated bytes after them are added to the log.
		while (PC >= 3 && (code[PC] != 'g' || code[PC - 1] != 'D' || code[PC - 2] != '9'))
		    PC--;
		if (PC >= 3 && code[PC] == 'g' && code[PC - 1] == 'D' && code[PC - 2] == '9') {
		PC++;
		while (code[PC] != 0) {
		    sb.append((char) code[PC++]);
		}
		}
		LogUtils.e("game error:" + sb.toString());
		e1.printStackTrace();
		break;
	    }
	}
    }
    /**
     * Forwards down, up and move events with integer coordinates to the script's touch, untouch
     * and touchMove entries; it returns true so this view receives the rest of the gesture.
     */
    public boolean onTouchEvent(MotionEvent event) {
	if(event.getAction() == MotionEvent.ACTION_DOWN) {
	    call("touch",new Object[]{new Integer((int)event.getX()),new Integer((int)event.getY())});
	} else if (event.getAction() == MotionEvent.ACTION_UP) {
	    call("untouch",new Object[]{new Integer((int)event.getX()),new Integer((int)event.getY())});
	}else if(event.getAction() == MotionEvent.ACTION_MOVE) {
	    call("touchMove",new Object[]{new Integer((int)event.getX()),new Integer((int)event.getY())});
	}
	return true;
    }
    @Override
    public boolean onTrackballEvent(MotionEvent event) {
	float x=event.getX();
	float y=event.getY();
	if(event.getAction()==MotionEvent.ACTION_MOVE){
	    if(y!=0){mx=0;my+=y;}
	    if(x!=0){my=0;mx+=x;}
	    return true;
	}else{
	    return false;
	}
    }
    char lastChar='\0';
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
	if(keyCode==KeyEvent.KEYCODE_MENU){
	    return false;
	}else{
	    if(msg.getRepeatCount()==0){
		keyPressed(keyCode);
	    }
	    return true;
	}
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
	if(keyCode==KeyEvent.KEYCODE_MENU) return false;
	keyReleased(keyCode);
	return true;
    }
    
    float mx=0,my=0;
    /**
     * Trackball presses are cleared from lastPressedKey so they always count as new. keyState
     * becomes the keys pressed this tick that were not pressed last tick; for example, last Up and
     * now Up|Left gives Left. keyRepeatTimes resets once the last key goes a tick unpressed, and
     * the per-tick mask is cleared for the next tick.
     */
    public void getKeyState(){
	if(my>=1){my-=1;pressedKeyState |= KeyBit_Down;lastPressedKey &= ~KeyBit_Down;}
	if(my<=-1){my+=1;pressedKeyState |= KeyBit_Up;lastPressedKey &= ~KeyBit_Up;}
	if(mx>=1){mx-=1;pressedKeyState |= KeyBit_Right;lastPressedKey &= ~KeyBit_Right;}
	if(mx<=-1){mx+=1;pressedKeyState |= KeyBit_Left;lastPressedKey &= ~KeyBit_Left;}		
	keyState = (~lastPressedKey)&pressedKeyState;
	lastPressedKey = pressedKeyState;
	if((pressedKeyState & lastKey)==0){
	    keyRepeatTimes=0;
	}
	pressedKeyState=0;
    }
    int getLastKeyCode(){
	return lastKeyCode;
    }
    /**
     * Sets the per-tick bit, the held bit and the four checkKey swallow flags. keyRepeatTimes
     * counts repeated presses of the same key: a new key starts at 0, the next press of it gives 1
     * and the one after gives 2.
     */
    public void keyPressed(int keyCode) {
	lastKeyCode=keyCode;
	int tmp = GetKeyBit(keyCode);
	pressedKeyState |= tmp;
	pressedKeyState1 |= tmp;
	checkKey1 |= tmp;
	checkKey2 |= tmp;
	checkKey3 |= tmp;
	checkKey4 |= tmp;
	
	keyRepeatTimes++;
	if(lastKey!=tmp){ 
	    keyRepeatTimes=0;
	}
	lastKey=tmp;
    }
    public void keyRepeated(int keyCode) {
	pressedKeyState1 |= GetKeyBit(keyCode);
    }
    /**
     * Clears only the held bit; the per-tick mask and the swallow flags keep their values.
     */
    public void keyReleased(int keyCode) {
	pressedKeyState1 &= ~GetKeyBit(keyCode);
    }
    public void showNotify() {
	pressedKeyState1 = 0;
    }
    public static final int KeyBit_0 = 0x000001;
    public static final int KeyBit_1 = 0x000002;
    public static final int KeyBit_2 = 0x000004;
    public static final int KeyBit_3 = 0x000008;
    public static final int KeyBit_4 = 0x000010;
    public static final int KeyBit_5 = 0x000020;
    public static final int KeyBit_6 = 0x000040;
    public static final int KeyBit_7 = 0x000080;
    public static final int KeyBit_8 = 0x000100;
    public static final int KeyBit_9 = 0x000200;

    public static final int KeyBit_Star = 0x000400;
    public static final int KeyBit_Pound = 0x000800;
    public static final int KeyBit_Up = 0x001000;
    public static final int KeyBit_Down = 0x002000;
    public static final int KeyBit_Left = 0x004000;
    public static final int KeyBit_Right = 0x008000;
    public static final int KeyBit_LeftSoft = 0x020000;
    public static final int KeyBit_RightSoft = 0x040000;

    public static final int KeyBit_MidSoft = 0x200000;

    public static final int KeyBit_Dial = 0x010000;
    public static final int KeyBit_Clear = 0x100000;
    public static final int KeyBit_Select = 0x080000;
    public static final int KeyBit_Back = 0x800000;
    public static final int KeyBit_ChangeInputMode = 1 << 22;
    public static final int KeyBit_UnKnown = 1 << 29;

    /**
     * These masks are static, so every GameEngine instance shares one key state.
     */
    private static int repeatDelay = DEFAULT_REPEAT, keyState, pressedKeyState1;
    private static int checkKey1,checkKey2,checkKey3,checkKey4,keyRepeatTimes,lastKey;
    private static int pressedKeyState,lastPressedKey;
    private static int lastKeyCode;
    /**
     * d sets how many checkKey calls are swallowed after a press while the key is held; flags
     * beyond d are cleared so they cannot swallow later calls.
     */
    public void setKeyRepeat(int d) {
	repeatDelay = d;
	if (d < 2)
	    checkKey2 = 0;
	if (d < 3)
	    checkKey3 = 0;
	if (d < 4)
	    checkKey4 = 0;
    }
    /**
     * With the default delay of 4, a held key reads true on the tick it is pressed, then false for
     * the next four calls, then true on every call until it is released.
     */
    public boolean checkKey(int key) {
	if ((keyState & key) != 0)
	    return true;
	if (checkCtrlKey(key))
	    return true;
	if ((pressedKeyState1 & key) != 0) {
	    if ((checkKey1&key)!=0){
		checkKey1 &= ~key;
		return false;
	    }
	    if (repeatDelay > 1) {
		if ((checkKey2&key)!=0) {
		    checkKey2 &= ~key;
		    return false;
		}
		if (repeatDelay > 2) {
		    if ((checkKey3&key)!=0) {
			checkKey3 &= ~key;
			return false;
		    }
		    if (repeatDelay > 3) {
			if ((checkKey4&key)!=0) {
			    checkKey4 &= ~key;
			    return false;
			}
		    }
		}
	    }
	    return true;
	}
	return false;
    }
    /**
     * True only after the third consecutive press of the same key, while keyRepeatTimes equals 2.
     */
    public boolean checkDoubleKey(int key){
	return (keyRepeatTimes==2) && (lastKey&key)!=0;
    }
    public boolean checkCtrlKey(int key) {
	return (keyState & key) != 0;
    }
    /**
     * Skips the first two elements of the message and queues the rest for the next tick's oncmd
     * call.
     */
    public void handleGameScript(Vector data) {
	Vector v=new Vector();
	for(int i=2;i<data.size();i++)v.add(data.get(i));
	cmds.add(v);
    }
    /**
     * DPAD center and ENTER both map to Select, and DEL, BACK and CLEAR all map to Clear; every
     * other key code maps to KeyBit_UnKnown.
     */
    private static final int GetKeyBit(int keyCode) {
	switch (keyCode) {
	    case KeyEvent.KEYCODE_0: return KeyBit_0;
	    case KeyEvent.KEYCODE_1: return KeyBit_1;
	    case KeyEvent.KEYCODE_2: return KeyBit_2;
	    case KeyEvent.KEYCODE_3: return KeyBit_3;
	    case KeyEvent.KEYCODE_4: return KeyBit_4;
	    case KeyEvent.KEYCODE_5: return KeyBit_5;
	    case KeyEvent.KEYCODE_6: return KeyBit_6;
	    case KeyEvent.KEYCODE_7: return KeyBit_7;
	    case KeyEvent.KEYCODE_8: return KeyBit_8;
	    case KeyEvent.KEYCODE_9: return KeyBit_9;
	    case KeyEvent.KEYCODE_STAR: return KeyBit_Star;
	    case KeyEvent.KEYCODE_POUND: return KeyBit_Pound;
	    case KeyEvent.KEYCODE_DPAD_UP: return KeyBit_Up;
	    case KeyEvent.KEYCODE_DPAD_DOWN: return KeyBit_Down;
	    case KeyEvent.KEYCODE_DPAD_LEFT: return KeyBit_Left;
	    case KeyEvent.KEYCODE_DPAD_RIGHT: return KeyBit_Right;
	    case KeyEvent.KEYCODE_DPAD_CENTER:
	    case KeyEvent.KEYCODE_ENTER:
		return KeyBit_Select;
	    case KeyEvent.KEYCODE_DEL:
	    case KeyEvent.KEYCODE_BACK:
	    case KeyEvent.KEYCODE_CLEAR: return KeyBit_Clear;
	    default: return KeyBit_UnKnown;
	}
    } 
}
