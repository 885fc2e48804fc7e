/*
 * Builds a button whose background is a state list: the pressed drawable while the button is
 * pressed or selected, and the normal drawable otherwise.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.widget.Button;

/**
 * A button showing one drawable normally and another while pressed or selected.
 */
public class PushButton extends Button {
    public PushButton(Context context, int normalDrawable, int pressedDrawable) {
        super(context);
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] { android.R.attr.state_pressed }, context.getResources().getDrawable(pressedDrawable));
        states.addState(new int[] { android.R.attr.state_selected }, context.getResources().getDrawable(pressedDrawable));
        // The empty state set matches every state and the list uses the first entry that matches.
        // It must therefore come last, or the pressed look would never show.
        states.addState(new int[0], context.getResources().getDrawable(normalDrawable));
        setBackgroundDrawable(states);
    }
}
