package net.ralmelor.util;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Security;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.StringJoiner;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Static helpers shared across the system; the private constructor prevents instances.
 */
public final class MiscTools {
    private static final Logger classlogger=Logger.getLogger(MiscTools.class.getName());
    private MiscTools() {} // prevent instance creation

    /**
     * Each thread keeps one Matcher, which is re-pointed at the new input on every call.
     */
    private static final ThreadLocal<Matcher> MatcherHolder=new ThreadLocal<>();
    /**
     * Every call on one thread returns the same Matcher. Finish with a result, including any
     * nested use on that thread, before calling again.
     */
    public static Matcher getMatcher(Pattern pattern, CharSequence input) {
        Matcher matcher=MatcherHolder.get();
        if(matcher==null) { // we've never used this Matcher instance on this thread
            matcher=pattern.matcher(input);
            MatcherHolder.set(matcher); // save it for future use
            return matcher;
        } else if(pattern.equals(matcher.pattern())) { return matcher.reset(input); } // pattern is the same, we can reset the Matcher and just return it
        // Pattern does not override equals, so a second compilation of the same regex still takes
        // this path.
        return matcher.usePattern(pattern).reset(input); // pattern changed, so reset it and return
    }

    // these are Pattern instances used by classes here and elsewhere in the system that can be shared
    public static final Pattern semicolonPattern=Pattern.compile(";");
    public static final Pattern commaPattern=Pattern.compile(",");
    public static final Pattern periodPattern=Pattern.compile("\\.");
    public static final Pattern spacePattern=Pattern.compile(" ");
    public static final Pattern slashPattern=Pattern.compile("/");

    public static final String[] emptyStringArray=new String[0];
    public static final byte[] emptybyteArray=new byte[0];

    /**
     * After logging, returns null when the array length is neither 4 nor 16.
     */
    public static InetAddress getInetAddress(byte[] ipnums) {
        try { return InetAddress.getByAddress(ipnums); }
        catch(UnknownHostException e) {
            classlogger.log(Level.WARNING,"Error getting InetAddress for "+Arrays.toString(ipnums), e);
            return null;
        }
    }


    /**
     * Four zero bytes give the IPv4 wildcard address 0.0.0.0.
     */
    public static final InetAddress IPv4zero=getInetAddress(new byte[4]);

    public static byte[] getUTF8Bytes(String utf8String) {
        if (utf8String==null) return null;
        // Empty input returns the shared zero-length array instead of allocating a new one.
        if (utf8String.isEmpty()) return emptybyteArray;
        else return utf8String.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Keeps only the low 8 bits of each char, so the result has exactly one byte per char. Chars
     * above 255 lose their high byte.
     */
    public static byte[] getASCIIBytes(String asciiString) {
        if(asciiString==null) return null;
        if(asciiString.isEmpty()) return emptybyteArray;
        byte[] retbytes=new byte[asciiString.length()];
        asciiString.getBytes(0, retbytes.length, retbytes, 0);
        return retbytes;
    }

    public static void getASCIIBytes(String asciiString, byte[] asciibytes, int startpos) {
        // Does nothing for null or empty text, or when the text does not fit from startpos on. For
        // example, 5 chars at startpos 8 need a buffer of at least 13 bytes.
        if(asciiString==null || asciiString.isEmpty() || asciiString.length()>(asciibytes.length-startpos)) return;
        asciiString.getBytes(0, asciiString.length(), asciibytes, startpos);
    }

    public static String getUTF8(byte[] buffer) {
        return new String(buffer, StandardCharsets.UTF_8);
    }

    public static String getUTF8(byte[] buffer, int startpos, int length) {
        return new String(buffer, startpos, length, StandardCharsets.UTF_8);
    }

    public static String getASCII(byte[] buffer) {
        // A high byte of 0 maps each byte to the char with the same unsigned value, 0 to 255.
        return new String(buffer, 0);
    }

    /**
     * The arguments are hibyte 0, offset, count, so startpos is the offset into buffer.
     */
    public static String getASCII(byte[] buffer, int startpos, int length) { return new String(buffer, 0, startpos, length); }

    /**
     * Finds the smaller of two indexes, ignoring negative ones
     * @param valA	an integer
     * @param valB	another integer
     * @return the smaller non-negative value, or {@code valB} if {@code valA} is negative
     */
    public static int idxmin(int valA, int valB) {
        // Negative means "not found", so idxmin(-1, 5) is 5, idxmin(3, -1) is 3, and idxmin(-1,
        // -1) stays -1.
        if(valA<0) return valB;
        else if(valB<0) return valA;
        return Math.min(valA, valB);
    }

    /**
     * Base for relative paths in getFile and getPath. It starts as the JVM's working directory,
     * and changing it does not change the process's own directory.
     */
    private static File workingdir=new File("").getAbsoluteFile();

    /**
     * Relative paths resolve against workingdir. A path whose parent starts with the separator but
     * is not absolute (as on Windows, a rooted path without a drive) resolves against the JVM's
     * directory instead.
     */
    public static File getFile(String filepath) {
        // A null path throws here, before the empty check. An empty path returns null.
        File retfile=new File(Objects.requireNonNull(filepath));
        if(filepath.isEmpty()) return null;
        else if(retfile.isAbsolute()) return retfile;
        else if(retfile.getParent()!=null && retfile.getParent().startsWith(File.separator)) return retfile.getAbsoluteFile();
        else return new File(workingdir, filepath).getAbsoluteFile();
    }

    public static Path getPath(String filepath) {
        // Null and empty both return null, unlike getFile, which throws on null.
        if(filepath==null || filepath.isEmpty()) return null;
        Path retpath=Paths.get(filepath);
        if(retpath.isAbsolute()) return retpath;
        else if(retpath.getParent()!=null && retpath.getParent().startsWith(File.separator)) return retpath.toAbsolutePath();
        else return workingdir.toPath().resolve(retpath).toAbsolutePath();
    }

    /**
     * Only affects later getFile and getPath calls.
     */
    public static void setWorkingDirectory(String path) { workingdir=new File(path).getAbsoluteFile(); }

    public static String createDestAddress(Class<?> baseclass, String id) {
        // Builds "APJ" + id + the spec version without dots, cut to 6 chars. Id "X" with version
        // "1.2" gives "APJX12"; id "AB" with "3.4" gives "APJAB34", cut to "APJAB3".
        StringBuilder sb=new StringBuilder("APJ").append(id).append(LocalPackage.getPackage(baseclass).getSpecificationVersion().replace(".", ""));
        if(sb.length()>6) sb.setLength(6);
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
	public static <T> Iterable<T> enumerationIterable(Enumeration<T> e) { return () -> enumerationIterator(e); }

    @SuppressWarnings("unchecked")
	public static <T> Iterator<T> enumerationIterator(Enumeration<T> e) {
        // remove() keeps Iterator's default, which throws UnsupportedOperationException.
        return new Iterator<T>() {
            public T next() { return e.nextElement(); }
            public boolean hasNext() { return e.hasMoreElements(); }
        };
    }

    @SuppressWarnings("unchecked")
	public static <T> Stream<T> enumerationAsStream(Enumeration<T> e) {
        // Sequential stream of unknown size that consumes the Enumeration as it goes.
        return StreamSupport
          .stream(Spliterators.spliteratorUnknownSize(enumerationIterator(e), Spliterator.IMMUTABLE | Spliterator.ORDERED), false);
    }

    /**
     * Sets process-wide defaults: no DNS caching, UTC time zone, US formatting, the context
     * classloader and logging. Call it first at startup, before any name lookup, because the
     * address cache policy is read once. Exits the JVM with status 1 if logging cannot be set up.
     */
    public static LocalPackage InitializeJava(ciPropMap mainprops, Class<?> startupClass) {
        System.setProperty("sun.net.inetaddr.ttl", "0"); // disable jvm level DNS caching so fresh DNS lookups are performed.
        System.setProperty("sun.net.inetaddr.negative.ttl", "0");
        Security.setProperty("networkaddress.cache.ttl", "0");
        Security.setProperty("networkaddress.negative.cache.ttl", "0");

        TimeZone.getDefault();
        // Every later date and time operation that uses the default zone works in UTC.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.UTC));

        // force the default locale for formatting to US instead of user locale
        Locale.setDefault(Locale.Category.FORMAT, Locale.US);

        // set the context classloader to our AddonClassLoader so the correct one is discoverable by context from any Thread.
        Thread.currentThread().setContextClassLoader(AddonClassLoader.getClassLoader());

        // set a jna property to prevent loading the OS registered JNA
        System.setProperty("jna.nosys","true");

        // set the jna string encoding
        System.setProperty("jna.encoding","UTF8");

        // set up our own stderr logging
        try { LoggingSupport.setupLogging(mainprops.getProperty("stderr","err.%g.log").trim(),
                mainprops.getProperty("MaxLogSize",20000),
                mainprops.getProperty("MaxLogs", 3),
                mainprops.getProperty(".level","INFO")); }
        catch(Exception e) { // logging could not be set up, report it on the console (the reset removed every handler) and exit
            Logger.getLogger("").addHandler(new ConsoleHandler());
            classlogger.log(Level.SEVERE,mainprops.getProperty("stderr","err.%g.log"), e);
            // exit ends the JVM, so the package lookup below runs only when logging is set up.
            System.exit(1);
        }
        LocalPackage pkg=LocalPackage.getPackage(startupClass);
        // let everyone know our name
        System.setProperty("ralmelor.packagename", pkg.getSpecificationTitle());
        // set a property with our specification version and implementation version
        System.setProperty("ralmelor.packageversion", pkg.getSpecificationVersion()+pkg.getImplementationVersion());
        return pkg;
    }

    public static <T> Predicate<T> not(Predicate<T> t) {
        return t.negate();
    }

    /**
     * Throws NullPointerException on null.
     */
    public static boolean notEmpty(String tstr) { return !tstr.isEmpty(); }

    public static String getClassName(String orgClassName) {
        if(orgClassName==null || orgClassName.trim().isEmpty()) return null;
        String[] allelements=MiscTools.periodPattern.split(orgClassName.trim());
        // Returns the last dot-separated part after trimming: "a.b.C" gives "C". split drops
        // trailing empty parts, so "a.b." gives "b".
        return allelements[allelements.length-1];
    }

    /**
     * NumberFormat is not thread-safe, so each thread keeps its own. Grouping is off, so no
     * separators appear.
     */
    private static final ThreadLocal<NumberFormat> intNF=ThreadLocal.withInitial(() -> {
            NumberFormat nf=NumberFormat.getIntegerInstance(Locale.US);
            nf.setGroupingUsed(false);
            return nf;
          });
    /**
     * Min and max digits are both numberOfDigits, so the result is exactly that wide. (3, 7) gives
     * "007" and (3, 12345) gives "345", losing the high digits.
     */
    public static String formatInteger(int numberOfDigits, Number toFormat) {
        NumberFormat nf=intNF.get();
        nf.setMaximumIntegerDigits(numberOfDigits);
        nf.setMinimumIntegerDigits(numberOfDigits);
        return nf.format(toFormat);
    }

    public static String formatMessage(MessageFormat msgFormat, Object... arguments) { return msgFormat.format(arguments); }

    /**
     * The property is "1.8" on Java 8, which does not parse as an int, so the default 8 covers it.
     * Later releases give "9", "11" and so on.
     */
    public static final int javaVersion=Integer.getInteger("java.vm.specification.version",8); // default to Java 8

    private static class CachedThreadFactory implements ThreadFactory {
        private final ThreadGroup group;
        private final AtomicInteger threadNumber=new AtomicInteger(1);
        private final String namePrefix;

        private CachedThreadFactory(String poolName) {
            SecurityManager s=System.getSecurityManager();
            group=(s!=null)? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
            namePrefix=poolName+"-thread-";
        }

        public Thread newThread(Runnable r) {
            // Names are numbered from 1 per factory, e.g. "Cached-thread-1".
            Thread t=new Thread(group, r, namePrefix+threadNumber.getAndIncrement());
            // New threads inherit daemon status from their creator. Forcing daemon keeps these
            // pools from holding the JVM open at exit.
            if(!t.isDaemon()) t.setDaemon(true);
            return t;
        }
    }
    public static ThreadFactory getThreadFactory(String poolName) { return new CachedThreadFactory(poolName); }

    /**
     * Starts a new thread whenever no idle one is free, so tasks never wait for each other.
     */
    public static final ExecutorService threadPerTaskExecSvc=Executors.newCachedThreadPool(getThreadFactory("Cached"));

    /**
     * Has a single core thread, so scheduled tasks run one at a time and a long task delays the
     * rest.
     */
    public static final ScheduledThreadPoolExecutor scheduledTasks=new ScheduledThreadPoolExecutor(1, getThreadFactory("Scheduled"));


    public static void getASCIIChars(byte[] src, int srcstart, char[] dest, int deststart, int length) {
        // Bounds are checked before any write, so an out-of-range request copies nothing.
        if(srcstart+length>src.length || deststart+length>dest.length) throw new IndexOutOfBoundsException();
        for(int i=srcstart,j=deststart; i<srcstart+length; i++,j++) dest[j]=(char)(src[i]&0xFF );
    }

    /**
     * Splits on whitespace and joins quoted runs into one element. `run "a   b" 'c'` gives [run, a
     * b, c], since spaces inside quotes collapse to one. Empty input gives an empty list.
     */
    public static List<String> parseCommandLine(String fullcommand) {
        try(Reader reader=new StringReader(fullcommand)) {
            StreamTokenizer stok=new StreamTokenizer(reader);
            stok.ordinaryChars('0','9');	// we need to do this, else the tokenizer treats number-like tokens as numbers rather than words
            stok.ordinaryChar('.');		// same reason here
            stok.ordinaryChar('-');		// and here
            stok.ordinaryChar('/');		// and here
            // This range includes both quote characters, so they arrive inside word tokens rather
            // than being parsed by the tokenizer. That is why quoted strings are reassembled
            // below.
            stok.wordChars('!', '\u00fe');	// word character range 33 to 254

            String quote=null;
            StringJoiner quotedstr=null;
            List<String> retlist=new ArrayList<>();
            while(stok.nextToken()!=StreamTokenizer.TT_EOF) {
                if(quote==null) {
                    int firstChar=stok.sval.charAt(0);
                    if(firstChar=='\'' || firstChar=='"') { // first character is a quote, enter quoted string
                        quote=stok.sval.substring(0,1); // get the quote character
                        // A lone opening quote keeps the space that followed it: the tokens `"`,
                        // `x`, `"` give " x ".
                        if(stok.sval.length()==1) quotedstr=new StringJoiner(" "," ","");// the token is a single quote character, intermediate spaces are expected
                        else if(stok.sval.endsWith(quote)) { // the token has a leading and trailing quote, create it in one step
                            // A token of just two quotes yields an empty string element.
                            retlist.add(stok.sval.substring(1, stok.sval.length()-1));
                            quote=null; // the string is now terminated, reset this
                        }
                        else { // the token starts with a quote character but no ending, loop over it till a token ending with the quote character is found
                            quotedstr=new StringJoiner(" ");
                            quotedstr.add(stok.sval.substring(1)); // strip off leading quote
                        }
                    }
                    else { // not a quoted string, just add to return list as is
                        retlist.add(stok.sval);
                    }
                }
                else { // we are collecting the quoted string
                    // Only the quote character that opened the run closes it. The other quote
                    // character is kept as text.
                    if(stok.sval.endsWith(quote)) { // this is the closing of the string
                        if(stok.sval.length()==1) quotedstr.add(""); // the token is just the closing quote, ensure a trailing space
                        else quotedstr.add(stok.sval.substring(0, stok.sval.length()-1));// don't add the quote character
                        retlist.add(quotedstr.toString()); // add the full quoted string to the return list
                        quote=null;
                    } else {
                        quotedstr.add(stok.sval); // not the end, just keep going
                    }
                }
            }
            if(quote!=null) retlist.add(quotedstr.toString()); // a quote never closed still keeps its text
            return retlist;
        } catch(IOException e) {
            classlogger.log(Level.WARNING,fullcommand, e);
            return Collections.emptyList();
        }
    }
}
