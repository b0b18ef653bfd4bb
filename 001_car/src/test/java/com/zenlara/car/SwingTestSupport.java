package com.zenlara.car;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.zenlara.stubs.ZenlaraStandIn;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.IOException;
import java.io.StringReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/** Shared by the tests of both demos: the stand-in in-process, and Swing looked at on the event thread. */
public final class SwingTestSupport {
    private SwingTestSupport() {
    }

    /** Starts the stand-in on a free port with these settings and points zenlara.url at it. */
    public static ZenlaraStandIn standIn(String settings) throws IOException {
        ZenlaraStandIn s = new ZenlaraStandIn(0, new StringReader(settings));
        System.setProperty("zenlara.url", s.url());
        return s;
    }

    /** Disposes every window, then stops the stand-in where one was started. */
    public static void closeAll(ZenlaraStandIn server) throws Exception {
        edt(() -> {
            Arrays.stream(Window.getWindows()).forEach(Window::dispose);
            return null;
        });
        if (server != null) {
            server.stop();
        }
    }

    public static void assertHas(String text, String... parts) {
        for (String part : parts) {
            assertTrue(text.contains(part), text + " lacks " + part);
        }
    }

    /** Points zenlara.url at a port where nothing answers. */
    public static void deadServer() throws IOException {
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty("zenlara.url", "http://127.0.0.1:" + free.getLocalPort() + "/index.php");
        }
    }

    public static <T> T edt(Callable<T> c) throws Exception {
        AtomicReference<T> out = new AtomicReference<>();
        AtomicReference<Exception> err = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                out.set(c.call());
            } catch (Exception e) {
                err.set(e);
            }
        });
        if (err.get() != null) {
            throw err.get();
        }
        return out.get();
    }

    /** Waits up to 15 s until the condition, read on the event thread, holds. */
    public static void waitFor(String what, Callable<Boolean> cond) throws Exception {
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (edt(cond)) {
                return;
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Every component of the type under root, depth first, that the test accepts. */
    public static <T extends Component> List<T> all(Container root, Class<T> type, Predicate<T> test) {
        List<T> out = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) {
                out.add(type.cast(c));
            }
            if (c instanceof Container inner) {
                out.addAll(all(inner, type, test));
            }
        }
        return out;
    }

    public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        List<T> found = all(root, type, test);
        return found.isEmpty() ? null : found.get(0);
    }

    public static <T extends AbstractButton> T button(Container root, Class<T> type, String text) {
        return find(root, type, b -> text.equals(b.getText()));
    }
}
