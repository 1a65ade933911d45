package com.elravik.lib;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.elravik.lib.lifecycle.BaseLifecycleActionBarActivity;

/**
 * A caller of the library, as an app of its author writes one: an activity on the library's
 * action-bar base with a container for a banner and a view to keep out of screenshots.
 */
public class CallerActivity extends BaseLifecycleActionBarActivity {
    public static final int ID_CONTAINER = 1001;
    public static final int ID_CONTAINER_CHILD = 1002;
    public static final int ID_EXCLUDED = 1003;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        FrameLayout container = new FrameLayout(this);
        container.setId(ID_CONTAINER);
        View child = new View(this);
        child.setId(ID_CONTAINER_CHILD);
        container.addView(child);
        root.addView(container);
        View excluded = new View(this);
        excluded.setId(ID_EXCLUDED);
        excluded.setBackgroundColor(0xFFFFFFFF);
        root.addView(excluded, new FrameLayout.LayoutParams(100, 60));
        root.setBackgroundColor(0xFFFFFFFF);
        setContentView(root);
    }
}
