package net.ralmelor.aprssrvr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ServiceLoader;

import net.ralmelor.util.AddonClassLoader;
import net.ralmelor.util.XMLElement;
import net.ralmelor.util.ciPropMap;

/**
 * This interface provides methods needed to provide a collection of
 * methods that may be overridden to provide either packet filtering or processing
 * to the packet server along with commands allowed per client.
 *
 */
public abstract class PacketServerAdjInterface {

    /**
     * initialize all adjuncts defined by provided properties file
     *
     * @param props
     */
    public static final void initAdjuncts(final ciPropMap props) {
        // Adjuncts are found through ServiceLoader on an add-on class loader whose classpath comes
        // from the ServerAdjuncts property; each is registered before it is initialized.
        for (final PacketServerAdjInterface srvradj
                : ServiceLoader.load(PacketServerAdjInterface.class,
                        AddonClassLoader.getClassLoader()
                                .addToClasspath(props.getPropertiesStream("ServerAdjuncts")))) {
            srvradjuncts.add(srvradj);
            srvradj.Initialize(props);
        }
    }

    /**
     * Initialize this server adjunct
     *
     * @param props server properties
     */
    public abstract void Initialize(ciPropMap props);

    /**
     * packet preprocessor, called once for each non-duplicate packet.
     *
     * @param packet packet to process
     * @return an object stored with the packet and later passed to the client adjuncts
     */
    protected abstract Object preProcess(final ClientRcv.ClientPacket packet);

    /**
     * create a per-client adjunct to be used for client command and filtering
     *
     * @param client
     * @return interface for management of adjunct data for given client,
     * should be returned as a constant OR a per-client instantiation.
     */
    protected abstract PacketServerAdjClient createClientAdjunct(final ClientRcv client);

    /**
     * status of server adjunct object.
     *
     * @param detailed whether detailed status is requested
     * @return XML representing status.
     *
     */
    protected abstract XMLElement getStatus(boolean detailed);

    /**
     * get all status of all server adjunct objects
     *
     * @param detailed whether detailed status is requested
     * @return XML representing status.
     */
    public final static XMLElement getAllStatus(final boolean detailed) {
        final XMLElement retel = XMLElement.createElement("serveradjuncts");
        // One child element per adjunct, in registration order; with no adjuncts the element is
        // empty.
        srvradjuncts.forEach((adj) -> {
            retel.appendChild(adj.getStatus(detailed));
        });
        return retel;
    }

    /**
     * class that provides the per-client access to server adjunct features. All configurable features
     * enabled via default interface methods.
     *
     */
    protected static interface PacketServerAdjClient {

        /**
         * set the default command for this client adjunct.
         *
         * @param defaultcommand
         * @return optional text to send to the client upon successful completion, or null for
         * no bulletin sent.
         */
        default String setDefaultCommand(String defaultcommand) {
            return null;
        }

        /**
         * get status of this server's client adjunct.
         *
         * @param detailed whether detailed status is requested
         * @return XML representing status.
         */
        XMLElement getStatus(boolean detailed);

        /**
         * pass a command to this client adjunct.
         *
         * @param command command text
         * @return optional text to send to the client upon successful completion, or null if
         * return text not allowed.
         */
        default String setCommand(final String command) {
            return null;
        }

        /**
         * this is the "client side" of server adjuncts WRT tx packet processing, allowing the
         * adjunct to be used as a send filter.
         *
         * @param processedObject a value returned by "preprocess"
         * @return return true to send the packet to the client, false to drop.
         */
        default boolean toClient(final Object processedObject) {
            // The default drops every packet, so an adjunct that filters nothing must still
            // override this to let packets through.
            return false;
        }

        /**
         * method called when this client adjunct is closed
         */
        default void close() {
        }

    }

    /**
     * Order matters: index i here matches index i in both the per-client adjunct array and each
     * packet's SAObjects, so the adjunct with index i reads its own preprocess result. Adjuncts
     * are only ever added, never removed, so the indices stay stable.
     */
    private final static List<PacketServerAdjInterface> srvradjuncts = new ArrayList<>(1);

    /**
     * Shared zero-length array returned when no adjuncts exist, avoiding an allocation per client.
     */
    public static final PacketServerAdjClient[] emptyPSAClientArray = new PacketServerAdjClient[0];

    /**
     * create a per-client list of adjuncts using the current list of modules.
     *
     * @param client
     * @return array of interfaces used for per-client implementation for the
     * adjuncts
     */
    public static final PacketServerAdjClient[] createServerAdjClients(final ClientRcv client) {
        if (srvradjuncts.isEmpty()) {
            return emptyPSAClientArray;
        }
        final PacketServerAdjClient[] adjclients = new PacketServerAdjClient[srvradjuncts.size()];
        // Each client gets one adjunct per server adjunct, in the same order; with 3 registered
        // adjuncts the array has length 3.
        Arrays.setAll(adjclients, i -> srvradjuncts.get(i).createClientAdjunct(client));
        return adjclients;
    }

    private static final Object[] emptyObjectArray = new Object[0];

    /**
     * preprocess and save array of per-packet adjunct data, to be accessed per-client for
     * adjunct manipulation.
     *
     * @param nondupepacket packet available for processing
     */
    public static final void preprocessPacket(final ClientRcv.ClientPacket nondupepacket) {
        if (srvradjuncts.isEmpty()) {
            // With no adjuncts, every packet shares the same zero-length array, so callers never
            // see null.
            nondupepacket.SAObjects = emptyObjectArray;
        } else {
            nondupepacket.SAObjects = new Object[srvradjuncts.size()];
            // Runs each adjunct's preprocess once per non-duplicate packet; with 2 adjuncts,
            // SAObjects is [result0, result1], later handed to the matching client adjunct's
            // toClient.
            Arrays.setAll(nondupepacket.SAObjects, i -> srvradjuncts.get(i).preProcess(nondupepacket));
        }
    }

}
