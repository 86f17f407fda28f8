package com.beldanix.app.swtch.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * DrawerLayout with the one side menu that every screen's base layout holds, on the start side.
 */
public class PigeonDrawerLayout extends DrawerLayout {

    public PigeonDrawerLayout(Context context) {
        super(context);
    }

    public PigeonDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PigeonDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void closeDrawer() {
        closeDrawer(Gravity.START);
    }

    public boolean isDrawerOpen() {
        return isDrawerOpen(Gravity.START);
    }

    public void sideMenuToggle() {
        if (isDrawerOpen()) {
            closeDrawer();
        } else {
            openDrawer(Gravity.START);
        }
    }
}
