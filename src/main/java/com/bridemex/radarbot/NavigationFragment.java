package com.bridemex.radarbot;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

/**
 * NavigationFragment is a ProUpgradeAwareFragment that also provides methods for manage Child Fragments
 *  as a navigation way
 */
public class NavigationFragment extends ProUpgradeAwareFragment {

    /**
     * Null is allowed because getCurrentFragment() returns null before this fragment is added or
     * when the container holds no child.
     */
    private void hideFragment(Fragment fragment) {
        if(fragment != null)
            fragment.setUserVisibleHint(false);
    }

    private void showFragment(Fragment fragment) {
        if(fragment != null)
            fragment.setUserVisibleHint(true);
    }

    @Override
    public void onHidden() {
        super.onHidden();
        hideFragment(getCurrentFragment());
    }

    @Override
    public void onShown() {
        super.onShown();
        showFragment(getCurrentFragment());
    }

    /**
     *
     * @return the current Child Fragment in the child view.
     */
    public Fragment getCurrentFragment() {
        // The child manager is only queried while added; otherwise null is returned, which the
        // hide and show helpers accept.
        return isAdded() ?
                getChildFragmentManager().findFragmentById(R.id.fragmentContainer) :
                null;
    }

    /**
     * Pop the current View from the backstack
     */
    public void popChildFragment() {
        if (getChildFragmentManager().getBackStackEntryCount() > 1) {
            // The leaving child loses its visible hint before it is taken off, so it no longer
            // reports itself as user-visible; the child it reveals takes this fragment's hint.
            hideFragment(getCurrentFragment());
            getChildFragmentManager().popBackStackImmediate();
            if (getUserVisibleHint()) showFragment(getCurrentFragment());
        }
    }

    /**
     * Pop the child fragment transactions back to the "root" transaction.
     */
    public void clearChildBackStack() {
        // Any exception is swallowed, so calling this in a state where the "root" pop cannot run
        // does nothing.
        try {
            getChildFragmentManager().popBackStackImmediate("root", 0);
            if (getUserVisibleHint()) showFragment(getCurrentFragment());
        }
        catch (Exception e) {
        }
    }

    /**
     *  Put into the child container a new Child Fragment. A transaction is used to create it
     *  If the backstack was empty, a root transaction is create so on.
     *  If the backstack was NOT empty, push/pop animations are set on the transaction
     *
     * @param fragment the child fragment to show
     */
    public void showChildFragment(Fragment fragment) {
        // Only the first child's transaction is tagged "root", which is the name
        // clearChildBackStack() targets; later transactions carry no tag.
        boolean backstackWasEmpty = (getChildFragmentManager().getBackStackEntryCount() == 0);
        String tag = backstackWasEmpty ? "root" : null;

        hideFragment(getCurrentFragment());
        // The new child copies this fragment's hint, so it is marked visible only when the
        // navigation fragment itself is.
        fragment.setUserVisibleHint(getUserVisibleHint());
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();

        // The first child appears without the push and pop animations.
        if(!backstackWasEmpty) {
            ft.setCustomAnimations(R.anim.push_fragment_enter, R.anim.push_fragment_exit, R.anim.pop_fragment_enter, R.anim.pop_fragment_exit);
        }

        ft.replace(R.id.fragmentContainer, fragment);
        ft.addToBackStack(tag);
        ft.commitAllowingStateLoss();
    }

    /**
     *  Whether the backstack should pop the last transaction or not.
     */
    @Override
    public boolean onBackPressed() {
        // Uses the same guard as popChildFragment(), so both agree on when a pop happens; false
        // leaves the back press to the caller.
        if (getChildFragmentManager().getBackStackEntryCount() > 1) {
            popChildFragment();
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.navigation, container, false);
    }
}
