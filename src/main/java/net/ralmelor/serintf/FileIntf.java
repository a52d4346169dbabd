/*
 * Opens a named file as a SerialIntf link. getSerialInterface builds a connected instance through
 * the private constructor, which may first run the ConfigFile command. It then opens
 * SerialFileName read/write, wraps that one descriptor in both streams and writes any init bytes.
 * Only on success does it call FinishInit and pass itself to subthreads; on an I/O error it logs,
 * closes the file and leaves isConnected false.
 */
package net.ralmelor.serintf;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.ralmelor.util.MiscTools;
import net.ralmelor.util.XMLElement;
import net.ralmelor.util.ciPropMap;

public final class FileIntf extends SerialIntf {
    private static final Logger classlogger = Logger.getLogger(FileIntf.class.getName());

    @Override
    public XMLElement getStatus(boolean detailed) {
        final XMLElement retxml = super.getStatus(detailed);

        if (detailed) {
            retxml.appendChild(XMLElement.createElement("commport", portProps.getProperty("SerialFileName")));
        }

        return retxml;
    }

    public FileIntf() {
        super();
    }

    private FileIntf(final ciPropMap portProps) {
        super(portProps);

        final String appname = portProps.getProperty("ConfigFile");
        if (appname != null) {
            try {
                // waitFor blocks construction until the command exits; a failure is only logged
                // and the open still goes ahead. The command's output is discarded.
                new ProcessBuilder(MiscTools.parseCommandLine(appname)).redirectErrorStream(true)
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
            } catch (IOException | InterruptedException e) {
                classlogger.log(Level.WARNING, appname, e);
            }
        }

        // raf stays null if opening the file throws, so the close in the catch then throws
        // NullPointerException, which that catch also swallows.
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(portProps.getProperty("SerialFileName"), "rw");
            is = new FileInputStream(raf.getFD());
            os = new FileOutputStream(raf.getFD());
            byte[] tbytes = getInitBytes();
            if (tbytes != null) {
                os.write(tbytes);
                os.flush();
            }
            isConnected = true;
        } catch (IOException e) {
            classlogger.log(Level.WARNING, "Error starting file interface", e);
            try {
                raf.close();
            } catch (IOException | NullPointerException e1) {
            }
            isConnected = false;
            return;
        }

        // This point is reached only after a successful open, because the catch returns early.
        FinishInit();
        subthreads.execute(this);
    }

    @Override
    public SerialIntf.SerialInputStream getInputStream() {
        return new SerialIntf.SerialInputStream();
    }

    @Override
    protected SerialIntf getSerialInterface(final ciPropMap props) {
        // The props are accepted when InterfaceType equals "File" in any case, such as "file";
        // otherwise loadHelper decides, and a false result from it yields null.
        if (!("File".equalsIgnoreCase(props.getProperty("InterfaceType"))) && !loadHelper(props)) {
            return null;
        } else {
            return new FileIntf(props);
        }
    }
}
