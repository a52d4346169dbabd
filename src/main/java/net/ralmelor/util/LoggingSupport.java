package net.ralmelor.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

final class LoggingSupport
{
   /** Level extensions for stdout and stderr **/
   private static final class StdOutErrLevel extends Level
   {
      /** Serial ID for class **/
      private static final long serialVersionUID=3644130814140183621L;
      /** Constructor **/
      private StdOutErrLevel(String name,int value) {super(name,value);}
      /** Levels for stdout and stderr **/
      public static final Level STDOUT=new StdOutErrLevel("STDOUT",Level.INFO.intValue()+53),STDERR=new StdOutErrLevel("STDERR",Level.WARNING.intValue()+53);
      /** Serialization support **/
      protected Object readResolve() throws ObjectStreamException
      {
         // Levels are resolved by value so deserialized instances are the shared constants. STDOUT
         // is 853 (INFO 800 plus 53) and STDERR is 953 (WARNING 900 plus 53), so a WARNING base
         // level drops stdout but keeps stderr.
         if(this.intValue()==STDOUT.intValue()) {return STDOUT;}
         if(this.intValue()==STDERR.intValue()) {return STDERR;}
         throw new InvalidObjectException("Unknown instance :"+this);
      }
   }
   /** Class to format UTC times in a simple format **/
   private static final class LoggingSimpleUTCFormatter extends Formatter 
   {
      /** Format function **/
      @Override
      @SuppressWarnings("resource")
      public String format(LogRecord r) 
      {
         StringWriter sb=new StringWriter();
         try(PrintWriter pw=new PrintWriter(sb))
         {
            // The timestamp is ISO-8601 in UTC whatever the default time zone.
            pw.append(Instant.ofEpochMilli(r.getMillis()).toString()).append(' ');
            if(r.getSourceClassName()!=null)
            {
               pw.append(r.getSourceClassName());
               if(r.getSourceMethodName()!=null) {pw.append(' ').append(r.getSourceMethodName());}    
            }
            else {pw.append(r.getLoggerName());}
            pw.println();
            pw.append(r.getLevel().getLocalizedName()).append(": ");
            pw.println(formatMessage(r));
            if(r.getThrown()!=null) 
            {
               r.getThrown().printStackTrace(pw);
               pw.println();
            }
         }
     	 return sb.toString();
      }
   }
   /** Custom ByteArrayOutputStream to handle stdout/stderr logging **/
   private static final class LoggingOutputStream extends ByteArrayOutputStream 
   {
      /** Logger to use and level **/
      private final Logger logger;
      private final Level level;
      /** Construct a logging handler **/	
      @SuppressWarnings("resource")
      public LoggingOutputStream(Logger logger,Level level)
      {
        super(4096);
        this.logger=logger;
        this.level=level;
      }
      /** Handle a flush by doing the actual logging **/
      @Override
      public synchronized void flush() throws IOException
      {
        // trim drops the newline that println adds, and whitespace-only output produces no record.
        final String record=this.toString("UTF-8").trim();
        // The buffer is cleared before logging so the text is never logged twice, even if the log
        // call throws.
        super.reset();
        if(record.isEmpty()) {return;}
        logger.logp(level,"","",record);
      }
   }
   /** Set up logging parameters for the JVM **/
   public static void setupLogging(String LogFileName,int MaxLogSize,int MaxLogs,String BaseLevel) throws Exception
   {
      /** Clear the log manager **/
      final LogManager logManager=LogManager.getLogManager();
      // This removes every existing handler, including the default console one, so the file
      // handler below is the only destination.
      logManager.reset();
      /** Set up the file handler **/
      final Handler fileHandler=new FileHandler(LogFileName,MaxLogSize,MaxLogs,false);
      fileHandler.setFormatter(new LoggingSimpleUTCFormatter());
      // The handler accepts everything, so filtering is left to the root logger level.
      fileHandler.setLevel(Level.ALL);
      /** Set up the root logger **/
      final Logger logger=Logger.getLogger("");
      logger.addHandler(fileHandler);
      /**  Set the base level, keeping INFO if it can't be parsed **/
      Level baselevel=Level.INFO;
      // Level.parse takes names or numbers such as "FINE" or "500"; null or unknown input is
      // swallowed and INFO is kept.
      try {baselevel=Level.parse(BaseLevel);} catch(Exception e) {}	
      logger.setLevel(baselevel);
      /** Set up to reroute stdout and stderr **/
      System.setOut(new PrintStream(new LoggingOutputStream(Logger.getLogger("stdout"),StdOutErrLevel.STDOUT),true));
      // Autoflush flushes on println or on any text containing a newline, so each line becomes one
      // record; text without a newline waits for the next flush.
      System.setErr(new PrintStream(new LoggingOutputStream(Logger.getLogger("stderr"),StdOutErrLevel.STDERR),true));
   }
}
