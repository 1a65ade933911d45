/*
 * Opens a fixed privacy policy web page through an ACTION_VIEW intent started from the owning
 * activity, either on a direct show call or when a configured options-menu item is selected. The
 * Builder requires the activity and takes an optional menu item ID, and build both creates the
 * instance and registers it with the given LifecycleManager so that menu events reach it.
 */
package com.elravik.lib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.view.MenuItem;

import com.elravik.lib.lifecycle.BaseLifecycleListener;
import com.elravik.lib.lifecycle.LifecycleManager;

public class PrivacyPolicyLib extends BaseLifecycleListener {
    private static final String sPrivacyPolicyUrl = "https://policy-host.example/privacypolicy.html";

    private final Activity mActivity;
    private final int mPrivacyPolicyMenuItemId;

    private PrivacyPolicyLib(Builder b) {
        mActivity = b.mActivity;
        mPrivacyPolicyMenuItemId = b.mPrivacyPolicyMenuItemId;
    }

    public void show() {
        Uri uri = Uri.parse(sPrivacyPolicyUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        mActivity.startActivity(intent);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = super.onOptionsItemSelected(item);
        // An ID of 0 is the builder's default and means no item was set, so nothing matches then;
        // a match opens the page and reports the event consumed whatever the base class returned.
        if (mPrivacyPolicyMenuItemId != 0 && item.getItemId() == mPrivacyPolicyMenuItemId) {
            show();
            consumed = true;
        }
        return consumed;
    }

    public static final class Builder {
        private final Activity mActivity;
        private int mPrivacyPolicyMenuItemId = 0;

        public Builder(Activity activity) {
            if (activity == null) {
                throw new IllegalArgumentException();
            }
            mActivity = activity;
        }

        @NonNull
        public final Builder setPrivacyPolicyMenuItemId(@IdRes int menuItemId) {
            mPrivacyPolicyMenuItemId = menuItemId;
            return this;
        }

        @NonNull
        public final PrivacyPolicyLib build(LifecycleManager manager) {
            // The instance is registered only here, so it receives menu callbacks only through
            // this manager.
            if (manager == null) { throw new IllegalArgumentException(); }
            PrivacyPolicyLib lib = new PrivacyPolicyLib(this);
            manager.addLifecycleListener(lib);
            return lib;
        }
    }
}
