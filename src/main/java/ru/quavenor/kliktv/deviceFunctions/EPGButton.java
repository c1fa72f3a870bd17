/*
 * A Button that refuses to show a pressed state while its parent view is pressed, so pressing the
 * row it sits in does not also highlight the button.
 */
package ru.quavenor.kliktv.deviceFunctions;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

//кнопка, которая не становится нажатой вместе с нажатым родительским элементом
public class EPGButton extends Button {

    public EPGButton(Context context) {
        super(context);
    }
    public EPGButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public EPGButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setPressed(boolean pressed) {
        // A release (false) always passes through. A press passes only when the parent is not a
        // View or is not pressed itself.
        if (!pressed || !(getParent() instanceof View) || !((View) getParent()).isPressed()) {
            super.setPressed(pressed);
        }
    }
}
