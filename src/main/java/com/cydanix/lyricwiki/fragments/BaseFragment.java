/*
 * Base fragment that inflates the layout named by its subclass, optionally turns on the options
 * menu and, below Jelly Bean, applies the activity's start transitions after each startActivity
 * call. It also tracks whether the fragment is still in its first resume. mIsFirstResume starts
 * true on a fresh create, becomes false at the first pause, and is saved in the instance state. A
 * recreated fragment that had already paused therefore does not run onFirstResume again.
 */
package com.cydanix.lyricwiki.fragments;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydanix.lyricwiki.activities.BaseActivity;

public abstract class BaseFragment extends Fragment {

    private static final String KEY_IS_FIRST_RESUME = "KEY_IS_FIRST_RESUME";
    private boolean mIsFirstResume;

    protected abstract int getContentView();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getContentView(), container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        readSavedInstanceState(savedInstanceState);

        if (enableOptionsMenu()) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onPause() {
        // Cleared at the first pause, so onFirstResume fires only on resumes before any pause.
        mIsFirstResume = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Subclasses override onFirstResume for work that should happen once per logical start
        // rather than on every resume.
        if (mIsFirstResume) {
            onFirstResume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(KEY_IS_FIRST_RESUME, mIsFirstResume);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        applyActivityTransitions();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        applyActivityTransitions();
    }

    private void applyActivityTransitions () {
        // Below Jelly Bean the transitions are applied by BaseActivity. The host activity must be
        // a BaseActivity, or the cast fails.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            BaseActivity activity = (BaseActivity) getActivity();
            activity.applyActivityStartTransitions();
        }
    }

    /**
     * True only while the fragment is added and neither being removed nor detached. Callbacks that
     * arrive late check it before touching views.
     */
    protected final boolean isAlive() {
        return isAdded() && !isRemoving() && !isDetached();
    }

    protected final boolean isFirstResume() {
        return mIsFirstResume;
    }

    private void readSavedInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState == null || savedInstanceState.isEmpty()) {
            mIsFirstResume = true;
        } else {
            // Falls back to true when the key is missing from a non-empty bundle.
            mIsFirstResume = savedInstanceState.getBoolean(KEY_IS_FIRST_RESUME, true);
        }
    }

    protected final void supportInvalidateOptionsMenu() {
        getActivity().supportInvalidateOptionsMenu();
    }

    protected boolean enableOptionsMenu() {
        return false;
    }

    protected void onFirstResume() {
    }

}
