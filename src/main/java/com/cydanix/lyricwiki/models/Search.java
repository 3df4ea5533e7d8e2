/*
 * A recorded search term with the time it was last used, compared by name regardless of letter
 * case.
 */
package com.cydanix.lyricwiki.models;

import java.util.Locale;

public class Search {
    public Search(final String name) {
        mName = name;
        update();
    }

    /**
     * Restores a stored entry without touching its timestamp.
     */
    public Search(final String name, final long time) {
        mName = name;
        mTime = time;
    }

    @Override
    public boolean equals(Object o) {
        boolean isEqual = false;
        if (o instanceof Search) {
            Search s = (Search) o;
            isEqual = mName.equalsIgnoreCase(s.getName());
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        // Lowercases with the root locale so that names equal ignoring case, such as "Abc" and
        // "ABC", hash alike, as equals requires.
        return mName.toLowerCase(Locale.ROOT).hashCode();
    }

    public long getTime() {
        return mTime;
    }

    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        return getName();
    }

    public void update() {
        mTime = System.currentTimeMillis();
    }

    private final String mName;
    private long mTime;
}
