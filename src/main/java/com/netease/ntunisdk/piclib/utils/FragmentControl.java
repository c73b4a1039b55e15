package com.netease.ntunisdk.piclib.utils;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

/** The stack of the picker's pages in the activity's container, by class name. */
public class FragmentControl {
    private final List<String> names = new ArrayList<>();
    private FragmentManager manager;
    private int container;

    public void setManager(FragmentManager manager) {
        this.manager = manager;
    }

    public void setContainer(int container) {
        this.container = container;
    }

    /** Shows a new page of that class over the current one; false when it cannot be made. */
    public boolean addFragment(String className) {
        try {
            // Needs a public no-argument constructor; when it fails, the stack stays as it was.
            Fragment fragment = (Fragment) Class.forName(className).newInstance();
            if (!names.isEmpty()) {
                Fragment top = manager.findFragmentByTag(top());
                if (top != null) {
                    // commitNow applies the hide right away, before the new page is added.
                    manager.beginTransaction().hide(top).commitNow();
                }
            }
            // The tag is class name plus position, so one class can be stacked more than once;
            // top() rebuilds it.
            manager.beginTransaction().add(container, fragment, className + "#" + names.size()).commitNow();
            // The name is appended only after the add has committed.
            names.add(className);
            return true;
        } catch (Exception e) {
            Log.w("FragmentControl", "addFragment " + className + ": " + e);
            return false;
        }
    }

    /**
     * Only valid while names is not empty.
     */
    private String top() {
        return names.get(names.size() - 1) + "#" + (names.size() - 1);
    }

    public int getSize() {
        return names.size();
    }

    /** Removes the top page and shows the one under it: {removed class, new top class}, or null. */
    public String[] removeFragment() {
        if (names.isEmpty()) {
            return null;
        }
        Fragment top = manager.findFragmentByTag(top());
        // Popped first, so top() below names the page underneath.
        String removed = names.remove(names.size() - 1);
        if (top != null) {
            manager.beginTransaction().remove(top).commitNow();
        }
        if (names.isEmpty()) {
            return new String[]{removed, null};
        }
        Fragment under = manager.findFragmentByTag(top());
        if (under != null) {
            manager.beginTransaction().show(under).commitNow();
        }
        return new String[]{removed, names.get(names.size() - 1)};
    }

    public void clear() {
        // Only forgets the names; the fragments are not removed from the manager.
        names.clear();
    }
}
