package iot.tmis.top;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.milo.examples.server.ExampleServer;
import org.eclipse.milo.opcua.sdk.server.Session;
import org.eclipse.milo.opcua.sdk.server.SessionManager;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;

/**
 * The OPC UA device of the tests: Milo's ExampleServer on opc.tcp://localhost:12686/milo, started once for the run.
 */
public final class OpcUaDevice {

    private static ExampleServer server;

    private OpcUaDevice() {
    }

    /**
     * Called from the static initializer of each test class whose program connects, so the device is up
     * before the Spring context starts.
     */
    public static synchronized void start() {
        // Synchronized and started once, so every test class in the JVM shares one server.
        if (server == null) {
            // the platform stand-ins read their requests from standard input: give them none in tests
            System.setIn(new ByteArrayInputStream(new byte[0]));
            try {
                server = new ExampleServer();
                // get() waits until startup completes. A failure there makes the caller's class
                // initializer fail.
                server.startup().get();
            } catch (Exception e) {
                throw new IllegalStateException("ExampleServer did not start", e);
            }
        }
    }

    /**
     * The value the server holds for ns=2;s=HelloWorld/{path}.
     */
    public static Object value(String path) {
        UaVariableNode node = (UaVariableNode) server.getServer().getAddressSpaceManager()
                .getManagedNode(new NodeId(2, "HelloWorld/" + path)).get();
        // Goes from DataValue to Variant to the plain Java value, e.g. a Short for an Int16 node.
        return node.getValue().getValue().getValue();
    }

    /**
     * Closes every session and its subscriptions, as a restart of the server does, and waits until the clients have
     * come back with new sessions.
     */
    public static void dropSessions() throws InterruptedException {
        SessionManager sessions = server.getServer().getSessionManager();
        List<NodeId> dropped = sessions.getAllSessions().stream().map(Session::getSessionId).collect(Collectors.toList());
        // true also deletes each session's subscriptions, as a server restart would.
        dropped.forEach(id -> sessions.killSession(id, true));
        // Waits at most 20 s for at least as many sessions as were dropped, then 2 s more before
        // returning.
        long deadline = System.currentTimeMillis() + 20000;
        while (sessions.getAllSessions().size() < dropped.size() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        Thread.sleep(2000);
    }

    /**
     * The number of subscriptions the server holds.
     */
    public static int subscriptions() {
        return server.getServer().getSubscriptions().size();
    }
}
