package net.ralmelor.aprs;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ralmelor.util.Cache;
import net.ralmelor.util.MiscTools;

/**
 * An object (';', a 9-character name, live '*' or killed '_', a timestamp, a position) or an item
 * (')', a 3 to 9 character name ended by live '!' or killed '_', a position). Names are shared
 * through a cache, since the same objects are reported again and again.
 */
public final class ObjectItemInfo implements PacketInfo {
    private static final Cache.StringCache names = Cache.newStringCache();
    /**
     * A name cannot hold '!' or '_', so the first of them ends it. A run of 10 or more other
     * characters fails.
     */
    private static final Pattern itempat = Pattern.compile("^\\)([^!_]{3,9}+)([!_])");

    /** The name, without the trailing blanks that pad an object name. */
    public final String name;
    public final boolean isItem;
    public final boolean killed;
    private final PositInfo posit;

    private ObjectItemInfo(final String name, final boolean isItem, final boolean killed, final PositInfo posit) {
        // Names are shared here, so all instances for one object hold the same string.
        this.name = names.get(name);
        this.isItem = isItem;
        this.killed = killed;
        this.posit = posit;
    }

    /** The whole information field, starting with ';'. Null if it is no valid object. */
    static ObjectItemInfo parseObject(final String IFieldStr) {
        // ';', 9 name characters, '*' or '_', then timestamp and position.
        if (IFieldStr.length() < 18) return null;
        final char state = IFieldStr.charAt(10);
        // Blanks pad short names, so "ABC      " gives "ABC". An all-blank name is refused.
        final String objname = IFieldStr.substring(1, 10).stripTrailing();
        if ((state != '*' && state != '_') || objname.isEmpty()) return null;
        // true, since an object always has its 7-character timestamp before the position.
        final PositInfo pi = PositInfo.calcPositLatLon(IFieldStr.substring(11), true);
        return pi == null ? null : new ObjectItemInfo(objname, false, state == '_', pi);
    }

    /** The whole text, starting with ')'. Null if it is no valid item. */
    static ObjectItemInfo parseItem(final String text) {
        final Matcher match = MiscTools.getMatcher(itempat, text);
        if (!match.lookingAt()) return null;
        final String itemname = match.group(1);
        final boolean itemkilled = match.group(2).charAt(0) == '_';
        final PositInfo pi = PositInfo.calcPositLatLon(text.substring(match.end()), false);
        return pi == null ? null : new ObjectItemInfo(itemname, true, itemkilled, pi);
    }

    public static int nameCachSize() {
        return names.size();
    }

    @Override
    public PositInfo getPositInfo() {
        return posit;
    }

    @Override
    public ObjectItemInfo getObjectItemInfo() {
        return this;
    }

    @Override
    public String toFullIFieldString() {
        // The data type identifier is chosen from isItem, so the text parses back as the same
        // kind.
        return (isItem ? ")" : ";") + this;
    }

    /** The information field without its ';' or ')'. */
    @Override
    public String toString() {
        // Items are written without padding or timestamp.
        if (isItem) return name + (killed ? '_' : '!') + posit.toPositString();
        // Padding restores the 9 characters that parseObject stripped.
        return String.format("%-9s", name) + (killed ? '_' : '*') + PositInfo.formatTimestamp(posit.timestamp)
                + posit.toPositString();
    }
}
