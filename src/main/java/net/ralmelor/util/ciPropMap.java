package net.ralmelor.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * A property map with case-insensitive keys, read from files in {@link Properties} syntax.
 * Values are stored as text; the typed getters parse them on each call. Safe for concurrent use.
 * <P>
 * A multi-valued property holds its values separated by ';'. Each value is trimmed and empty
 * values are dropped.
 */
public final class ciPropMap {
    private static final Logger classlogger=Logger.getLogger(ciPropMap.class.getName());
    /**
     * Keys match regardless of case, so "Port" and "PORT" are the same property.
     */
    private final ConcurrentSkipListMap<String, String> props=new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);

    public ciPropMap() {}

    /** An independent copy: later changes to either map do not show in the other. */
    public ciPropMap(final ciPropMap source) { props.putAll(source.props); }

    /**
     * Adds the properties read from the stream, replacing values already held for the same keys.
     * @throws IOException if the stream is null or cannot be read
     */
    public void load(final InputStream in) throws IOException {
        // A null stream is reported as an IOException, so callers handle it like any read failure.
        if(in==null) throw new IOException("No property stream to load");
        final Properties tprops=new Properties();
        tprops.load(in);
        // Keys already held, in any case, get the new value, so the last file loaded wins.
        tprops.forEach((k, v) -> props.put(k.toString(), v.toString()));
    }

    /**
     * Adds the values of the resource {@code <SimpleName>.properties} beside {@code owner} for
     * keys this map does not hold yet. A missing or unreadable resource adds nothing; nothing is thrown.
     */
    public void loadDefaultsFromResource(final Class<?> owner) {
        final String resname=owner.getSimpleName()+".properties";
        // A null resource is allowed in try-with-resources and is not closed.
        try(InputStream is=owner.getResourceAsStream(resname)) {
            if(is==null) {
                classlogger.fine(() -> "No default properties "+resname+" for "+owner.getName());
                return;
            }
            final Properties tprops=new Properties();
            tprops.load(is);
            // putIfAbsent lets values loaded earlier win over the defaults, so files must be
            // loaded before defaults are added.
            tprops.forEach((k, v) -> props.putIfAbsent(k.toString(), v.toString()));
        } catch(IOException|RuntimeException e) {
            classlogger.log(Level.WARNING, "Error loading default properties "+resname+" for "+owner.getName(), e);
        }
    }

    /** @return the raw (untrimmed) value, or null if the key is absent */
    public String getProperty(final String key) { return props.get(key); }

    /**
     * The value converted to the type of {@code defaultValue} (Boolean, Integer, Long or String).
     * Numbers and booleans are trimmed before parsing; a String value is returned untrimmed.
     * @return the converted value, or {@code defaultValue} if the key is absent or a number or boolean is blank or does not parse
     * @throws IllegalArgumentException if the type of {@code defaultValue} is not supported
     */
    @SuppressWarnings("unchecked")
    public <T> T getProperty(final String key, final T defaultValue) {
        final String value=props.get(key);
        if(value==null) return defaultValue;
        // With a null or String default, the raw untrimmed text is returned unparsed.
        if(defaultValue==null||defaultValue instanceof String) return (T)value;
        final String tvalue=value.trim();
        try {
            if(defaultValue instanceof Boolean) {
                if("true".equalsIgnoreCase(tvalue)) return (T)Boolean.TRUE;
                // Any other text, such as "yes", falls through to the warning and the default.
                if("false".equalsIgnoreCase(tvalue)) return (T)Boolean.FALSE;
            }
            else if(defaultValue instanceof Integer) return (T)Integer.valueOf(tvalue);
            else if(defaultValue instanceof Long) return (T)Long.valueOf(tvalue);
            else throw new IllegalArgumentException("Unsupported property type "+defaultValue.getClass().getName());
        } catch(NumberFormatException e) { /* fall through to the default */ }
        // A blank value yields the default without a warning; only non-blank text that fails to
        // parse is logged.
        if(!tvalue.isEmpty()) classlogger.warning(() -> "Property "+key+"="+value+" is not a valid "+defaultValue.getClass().getSimpleName()+", using "+defaultValue);
        return defaultValue;
    }

    /** Stores {@code String.valueOf(value)}; a null value removes the key. */
    public void setProperty(final String key, final Object value) {
        if(value==null) props.remove(key);
        else props.put(key, String.valueOf(value));
    }

    /** @return the trimmed value as an Integer, or null if the key is absent or the value does not parse */
    public Integer getIntegerProperty(final String key) {
        final String value=props.get(key);
        if(value==null) return null;
        try { return Integer.valueOf(value.trim()); }
        catch(NumberFormatException e) {
            classlogger.warning(() -> "Property "+key+"="+value+" is not an integer");
            return null;
        }
    }

    /** @return the trimmed value as a Long, or null if the key is absent or the value does not parse */
    public Long getLongProperty(final String key) {
        final String value=props.get(key);
        if(value==null) return null;
        try { return Long.valueOf(value.trim()); }
        catch(NumberFormatException e) {
            classlogger.warning(() -> "Property "+key+"="+value+" is not a long integer");
            return null;
        }
    }

    /** @return true only if the value is "true" (any case); false if absent */
    public boolean getBooleanProperty(final String key) { return getProperty(key, Boolean.FALSE); }

    /** @return the first character of the trimmed value, or '\0' if the key is absent or the value blank */
    public char getCharProperty(final String key) {
        final String value=props.get(key);
        final String tvalue=(value==null)?"":value.trim();
        // '\0' marks an absent or blank value, so a property holding a real NUL is read the same
        // way.
        return tvalue.isEmpty()?'\0':tvalue.charAt(0);
    }

    public Optional<String> getPropertyString(final String key) { return Optional.ofNullable(props.get(key)); }

    /** @return the ';'-separated values, trimmed, without empty ones; empty if the key is absent */
    public Stream<String> getPropertiesStream(final String key) {
        final String value=props.get(key);
        if(value==null) return Stream.empty();
        // For example, " a; ;b " gives "a" and "b".
        return MiscTools.semicolonPattern.splitAsStream(value).map(String::trim).filter(MiscTools::notEmpty);
    }

    /** @return the values of {@link #getPropertiesStream(String)} as an array, empty if the key is absent */
    public String[] getProperties(final String key) { return getPropertiesStream(key).toArray(String[]::new); }

    public boolean containsKey(final String key) { return props.containsKey(key); }

    /** @return the value removed, or null */
    public String remove(final String key) { return props.remove(key); }
}
