package com.netease.mpay.oversea.ui.base;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.netease.mpay.oversea.ui.TransmissionData;

/** An account page: it knows its activity, what it was opened with, the page stack and the navigator. */
public abstract class BaseFragment extends Fragment {
    /** The page's arguments from the host: the page that started the current flow. */
    public static class HostArgs {
        public final String target;

        public HostArgs(String target) {
            this.target = target;
        }
    }

    public Activity activity;
    public TransmissionData transmissionData;
    public Navigator navigator;
    protected LoginHost loginHost;
    protected HostArgs hostArgs;

    /** Called by the host with what the page needs, before it is shown. */
    public void attach(Activity activity, TransmissionData data, Navigator navigator, LoginHost host, HostArgs args) {
        this.activity = activity;
        // The host calls this before adding the fragment, so these fields are set when the
        // lifecycle starts.
        this.transmissionData = data;
        this.navigator = navigator;
        this.loginHost = host;
        this.hostArgs = args;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Keeps the activity given to attach; only a page that was never attached takes the
        // context's activity.
        if (activity == null && context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    /** The page was shown (true) or covered (false) by another. */
    public void onVisibilityChanged(boolean visible) {
    }

    public boolean onBackPressed() {
        // False lets the activity handle back; a page returns true to consume it.
        return false;
    }

    /**
     * Used as the fragment's tag, the stack entry's name and HostArgs.target, so it must not
     * change for a page.
     */
    public abstract String getPageName();
}
