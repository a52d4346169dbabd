/*
 * Reads one properties file named on the command line and builds the server from it in a fixed
 * order: Java settings, add-on JARs, duplicate processing, serial interfaces, log ports,
 * listeners, internal clients, upstream dialers, then an optional periodic GC task. main returns
 * once all of these have been created.
 */
package net.ralmelor.aprssrvr;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import net.ralmelor.serintf.SerialIntf;
import net.ralmelor.util.AddonClassLoader;
import net.ralmelor.util.GCTask;
import net.ralmelor.util.MiscTools;
import net.ralmelor.util.ciPropMap;

/**
 * Starts the server from its properties file: java -jar aprsserver.jar server.properties
 */
public final class APRSServer {

  private APRSServer() {
  }

  public static void main(String[] args) throws IOException {
    // Exactly one argument is accepted; any other count prints the usage line and exits with
    // status 2.
    if (args.length != 1) {
      System.err.println("usage: java -jar aprsserver.jar <server properties file>");
      System.exit(2);
    }
    ciPropMap props = new ciPropMap();
    // The stream is closed even when load fails, and a read error propagates out of main before
    // anything is created.
    try (InputStream is = Files.newInputStream(Paths.get(args[0]))) {
      props.load(is);
    }
    MiscTools.InitializeJava(props, APRSServer.class);
    AddonClassLoader.getClassLoader().loadAllJARs();
    DupeProcessing.init(props);

    SerialIntf.createSerialInterfaces(props.getProperties("SerialInterfaces"));
    LogPort.createLogPorts(props.getProperties("LogPorts"));
    // Listeners come before the dialers: a LocalOnly listener sets UpstreamDialer.isSubnet.
    PortListener.createListeners(props.getProperties("ListenerPorts"));
    InternalClientRcv.createInternalClients(props.getProperties("InternalClients"));
    UpstreamDialer.createUpstreamDialers(props.getProperties("UpstreamDialers"), props.getProperty("AllowBidirectional", false));

    // GCInterval defaults to 0, and zero or a negative value leaves the GC task off; a value of 30
    // schedules it every 30 minutes.
    long gcInterval = props.getProperty("GCInterval", 0L);
    if (gcInterval > 0L) {
      GCTask.setGCTask(gcInterval, TimeUnit.MINUTES);
    }
  }
}
