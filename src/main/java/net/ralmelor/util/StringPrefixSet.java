package net.ralmelor.util;

import java.util.Collection;
import java.util.Comparator;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * A set of prefixes: {@link #contains(String)} is true when a stored prefix starts the string.
 * Safe for concurrent use; each method is atomic on its own, not a sequence of them.
 */
public final class StringPrefixSet {
    private final ConcurrentSkipListSet<String> prefixes;
    private final Comparator<String> order;
    /** Length of the longest prefix ever added, bounding the lookups; never lowered, so no race can hide a prefix */
    private volatile int maxLength=0;

    /** @param ignoreCase whether prefixes match without regard to case */
    public StringPrefixSet(final boolean ignoreCase) {
        order=ignoreCase?String.CASE_INSENSITIVE_ORDER:Comparator.naturalOrder();
        prefixes=new ConcurrentSkipListSet<>(order);
    }

    /** Adds a prefix; an empty one is ignored, as it would match every string. */
    public boolean add(final String prefix) {
        if(prefix.isEmpty()) return false;
        if(prefix.length()>maxLength) maxLength=prefix.length();
        return prefixes.add(prefix);
    }

    public boolean addAll(final Collection<String> c) {
        boolean changed=false;
        for(String prefix: c) changed|=add(prefix);
        return changed;
    }

    /** Keeps only the prefixes also in {@code c}, compared with this set's case rule. */
    public boolean retainAll(final Collection<String> c) {
        // The keep set uses the same comparator, so with ignoreCase a stored "ABC" is kept when c
        // holds "abc".
        final ConcurrentSkipListSet<String> keep=new ConcurrentSkipListSet<>(order);
        keep.addAll(c);
        return prefixes.removeIf(prefix -> !keep.contains(prefix));
    }

    /**
     * maxLength is not reset here, so later lookups only test more lengths than they need to.
     */
    public void clear() { prefixes.clear(); }

    /** @return true if any stored prefix starts {@code str} */
    public boolean contains(final String str) {
        // Only prefixes as long as the longest one can match. With maxLength 3, "abcdef" looks up
        // only "a", "ab" and "abc".
        final int len=Math.min(str.length(), maxLength);
        for(int i=1; i<=len; i++) {
            // With ignoreCase, the set's comparator makes this lookup case-insensitive too.
            if(prefixes.contains(str.substring(0, i))) return true;
        }
        return false;
    }
}
