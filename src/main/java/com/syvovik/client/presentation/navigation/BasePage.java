/*
 * Serves as the base fragment for the app's pages. It inflates the subclass's layout, casts the
 * host activity to the page's activity type, and fetches the shared navigation history. It also
 * keeps a data bundle that survives state saving under a single key. Restored data reaches
 * subclasses through onDataChanged during onActivityCreated, before activity and navigationHistory
 * are assigned. Every lifecycle callback is logged with the concrete subclass name.
 */
package com.syvovik.client.presentation.navigation;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.business.service.filesystem.model.NavigationHistory;
import com.syvovik.client.logging.Logger;

public abstract class BasePage<T extends Activity> extends Fragment {

    private static final String PERSISTED_DATA = "persisted_data";

    /**
     * Built from getClass(), so each subclass logs under its own name. Field initialisers run
     * before the constructor body, so the constructor's log call already has a logger.
     */
    protected Logger LOGGER = Logger.getInstance(getClass());

    /**
     * Stays null until onActivityCreated, so it cannot be used in onAttach, onCreate or
     * onCreateView.
     */
    protected T activity;

    protected View layout;

    protected Bundle data;

    protected NavigationHistory navigationHistory;

    public BasePage() {
        LOGGER.d("Constructor called for: " + getClass().getSimpleName());
    }

    @Override
    public void onAttach(Activity activity) {
        LOGGER.d(getClass().getSimpleName() + " onAttach()");
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LOGGER.d(getClass().getSimpleName() + " onCreate()");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.d(getClass().getSimpleName() + " onCreateView()");
        // The view is stored in layout so that findViewById below can search it.
        layout = inflater.inflate(getLayoutResId(), null);
        return layout;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        LOGGER.d(getClass().getSimpleName() + " onActivityCreated()");
        super.onActivityCreated(savedInstanceState);

        // State is present only when the fragment is being re-created. A saved null bundle comes
        // back as null here, and onDataChanged is then skipped.
        if (savedInstanceState != null) {
            data = savedInstanceState.getBundle(PERSISTED_DATA);
            if (data != null) {
                // Runs before activity and navigationHistory are set below, so onDataChanged
                // overrides must not rely on either field on this path.
                onDataChanged(data);
            }
        }

        // Generics are erased, so this cast only checks for Activity. A host of the wrong concrete
        // type fails later, wherever activity is used as T.
        activity = (T) getActivity();
        navigationHistory = SyvoVikLogic.getInstance().getNavigationHistory();
    }

    public abstract int getLayoutResId();

    public abstract String getTitleEdit();

    protected void onDataChanged(Bundle data) {
        LOGGER.d(getClass().getSimpleName() + " onDataChanged()");
        LOGGER.v("Data changed for: %s. Data = [%s]", getClass().getSimpleName(), data);
        this.data = data;
    }

    @Override
    public void onStart() {
        LOGGER.d(getClass().getSimpleName() + " onStart()");
        super.onStart();
    }

    @Override
    public void onResume() {
        LOGGER.d(getClass().getSimpleName() + " onResume()");
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        LOGGER.d(getClass().getSimpleName() + " onSaveInstanceState()");
        super.onSaveInstanceState(outState);
        // Saves whatever data currently holds, null included, for the restore in
        // onActivityCreated.
        outState.putBundle(PERSISTED_DATA, data);
    }

    @Override
    public void onPause() {
        LOGGER.d(getClass().getSimpleName() + " onPause()");
        super.onPause();
    }

    @Override
    public void onStop() {
        LOGGER.d(getClass().getSimpleName() + " onStop()");
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        LOGGER.d(getClass().getSimpleName() + " onDestroyView()");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        LOGGER.d(getClass().getSimpleName() + " onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        LOGGER.d(getClass().getSimpleName() + " onDetach()");
        super.onDetach();
    }

    /**
     * Works only after onCreateView has set layout. The cast is unchecked, so a wrong view type
     * fails at the caller's assignment rather than here.
     */
    protected <T extends View> T findViewById(int id) {
        return (T) layout.findViewById(id);
    }
}
