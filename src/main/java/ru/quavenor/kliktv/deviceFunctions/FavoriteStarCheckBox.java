/*
 * A CheckBox that refuses to show a pressed state while its parent view is pressed, so pressing
 * the row it sits in does not also highlight the box.
 */
package ru.quavenor.kliktv.deviceFunctions;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;

public class FavoriteStarCheckBox extends CheckBox {

    public FavoriteStarCheckBox(Context context) {
        super(context);
    }
    public FavoriteStarCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public FavoriteStarCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setPressed(boolean pressed) {
        // A release always passes through. A press passes only when the parent is not a View or is
        // not pressed itself.
        if (!pressed || !(getParent() instanceof View) || !((View) getParent()).isPressed()) {
            super.setPressed(pressed);
        }
    }
}
