/*
 * Base for screens hosted by a TitleActivity: it keeps the parent and gives no-op lifecycle and
 * dialog hooks, a null title and layout 0 for subclasses to override.
 */
package com.jalvedex.base;

import android.app.Dialog;
import android.os.Bundle;

public class SubActivity {
    protected TitleActivity parent;
    
    public SubActivity(TitleActivity parent) {
        this.parent = parent;
    }
    
    protected void onCreate(Bundle savedInstanceState) {}
    protected void onDestroy() {}
    protected Dialog onCreateDialog(int id) { return null; }
    protected void onPrepareDialog(int id, Dialog dlg) {}
    public String title() { return null; }
    public int myLayout() { return 0; }
}
