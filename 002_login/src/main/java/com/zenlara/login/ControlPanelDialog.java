/*
 * Builds a non-modal Swing dialog shown after a card login, in which each button runs one call on
 * the shared client and shows the returned code and message in a read-only text area at the
 * bottom. Button clicks pass through runApi, which moves the call onto a SwingWorker thread and
 * uses the busy flag so that only one call runs at a time. The first refresh button also copies
 * its message into the VIP label. Logout runs the client's logout in the background, then notifies
 * the owner through onSessionEnd and disposes the dialog.
 */
package com.zenlara.login;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

/**
 * zenlara 对接：主控制面板。
 */
final class ControlPanelDialog extends JDialog {

    /**
     * Every action button calls this one client, so the calls share whatever session state it
     * holds.
     */
    private final CardZENLARAClient client;
    private final String loggedCardId;
    /**
     * Called once, with null, after the logout worker finishes.
     */
    private final Consumer<Void> onSessionEnd;

    private final JLabel vipLabel;
    /**
     * Optional card password that is read again each time a call that needs it runs, so edits made
     * after construction take effect.
     */
    private final JPasswordField auxPwd = new JPasswordField(24);
    private final JTextArea detail = new JTextArea(5, 52);

    /**
     * Set and cleared only in runApi and its done(), both on the event dispatch thread; while it
     * is true every API button click is ignored.
     */
    private volatile boolean busy;

    ControlPanelDialog(JFrame owner, CardZENLARAClient client, String loggedCardId, String initialVipExpiry,
                       Consumer<Void> onSessionEnd) {
        super(owner, "\u4e3b\u63a7\u5236\u9762\u677f", false);
        this.client = client;
        this.loggedCardId = loggedCardId;
        this.onSessionEnd = onSessionEnd;
        // A null or empty expiry shows "-" until a refresh call returns a non-empty message.
        this.vipLabel = new JLabel(
                initialVipExpiry != null && !initialVipExpiry.isEmpty() ? initialVipExpiry : "-");
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setLayout(new BorderLayout(8, 8));

        JPanel top = new JPanel();
        top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
        top.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));

        top.add(line("\u5f53\u524d\u5361\u53f7\uff1a" + loggedCardId));
        top.add(line("VIP \u5230\u671f\uff1a"));
        top.add(vipLabel);

        top.add(Box.createVerticalStrut(10));
        top.add(section("\u5e38\u7528\u63a5\u53e3"));
        top.add(row4(
                act("\u5237\u65b0\u5230\u671f", true, client::getDateIC),
                act("\u767b\u5f55\u72b6\u6001", client::getLoginInfo),
                act("\u5fc3\u8df3", client::heartbeat),
                act("\u516c\u544a", client::getNotice)));
        top.add(row4(
                act("\u670d\u52a1\u5668\u65f6\u95f4", client::getServerDate),
                act("\u7248\u672c", client::getVersion),
                act("\u8f6f\u4ef6\u63cf\u8ff0", client::getSoftInfo),
                act("\u9884\u8bbeURL", client::getPresetURL)));
        top.add(flow(
                act("Web\u5730\u5740", client::getWebURL)));

        top.add(section("\u81ea\u5b9a\u4e49\u914d\u7f6e\u6a21\u578b"));
        top.add(row3(
                act("\u8f6f\u4ef6\u914d\u7f6e", () -> client.getAppCustom("myapp")),
                act("VIP\u914d\u7f6e", () -> client.getAppCustom("myvip")),
                act("\u767b\u5f55\u914d\u7f6e", () -> client.getAppCustom("mylogin"))));

        top.add(section("\u516c\u5171\u51fd\u6570"));
        top.add(row4(
                act("\u5168\u5c40\u914d\u7f6e", client::getGlobalInfo),
                act("\u903b\u8f91A", client::getLogicA),
                act("\u903b\u8f91B", client::getLogicB),
                act("\u6fc0\u6d3b\u67e5\u8be2", () -> client.queryCard(loggedCardId))));
        // The password is turned into a String inside the call, so it is read when the worker runs
        // rather than when the dialog is built.
        top.add(flow(act("\u5361\u4fe1\u606f\u793a\u4f8b", () -> {
            String pwd = new String(auxPwd.getPassword());
            return client.getCardInfo(loggedCardId, pwd, "UserName");
        })));

        top.add(Box.createVerticalStrut(8));
        top.add(line("\u5361\u5bc6\uff08\u89e3\u7ed1\u3001\u7ed1\u5b9a\u672c\u673a\u3001\u5361\u4fe1\u606f \u7b49\u9700\u8981\u65f6\u586b\u5199\uff09"));
        JPanel aux = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        aux.add(new JLabel("\u53ef\u9009\uff1a\u5361\u5bc6\u7801"));
        aux.add(auxPwd);
        top.add(aux);

        // The machine code and password are taken when the worker runs; an empty password field
        // sends an empty string.
        top.add(flow(
                act("\u7ed1\u5b9a\u672c\u673a", () -> client.bindCard(CardZENLARAClient.machineCode(), loggedCardId,
                        new String(auxPwd.getPassword()))),
                act("\u89e3\u9664\u7ed1\u5b9a", () -> client.unbindCard(loggedCardId,
                        new String(auxPwd.getPassword())))));

        top.add(section("\u540e\u53f0\u9875\u9762"));
        top.add(flow(
                saleBtn("\u7eed\u8d39\u5145\u503c",
                        SaleWebUtil.renewUrlForUser(
                                "https://shop.example/index.php?m=webapi&c=salecard_renew&a=index&daihao=YOUR_APP_CODE",
                                loggedCardId)),
                saleBtn("\u8d2d\u4e70\u5145\u503c\u5361",
                        "https://shop.example/index.php?m=webapi&c=salecard_gencard&a=index&daihao=YOUR_APP_CODE"),
                saleBtn("\u8d2d\u4e70\u5e93\u5b58\u5361",
                        "https://shop.example/index.php?m=webapi&c=salecard_salecard&a=index&daihao=YOUR_APP_CODE")));

        JButton logout = new JButton("\u6ce8\u9500\u5e76\u8fd4\u56de\u767b\u5f55");
        logout.addActionListener(e -> doLogout());
        top.add(Box.createVerticalStrut(8));
        top.add(flow(logout));

        JScrollPane sp = new JScrollPane(top);
        sp.setPreferredSize(new Dimension(580, 420));
        add(sp, BorderLayout.CENTER);

        detail.setEditable(false);
        detail.setLineWrap(true);
        detail.setWrapStyleWord(true);
        JScrollPane dsp = new JScrollPane(detail);
        dsp.setBorder(BorderFactory.createTitledBorder("\u63a5\u53e3\u8fd4\u56de"));
        dsp.setPreferredSize(new Dimension(580, 120));
        add(dsp, BorderLayout.SOUTH);

        // pack sizes the dialog from the two preferred sizes (about 580x420 plus 580x120 and the
        // 8-pixel gaps); the minimum size set afterwards keeps the user from shrinking it below
        // 600x520.
        pack();
        setLocationRelativeTo(owner);
        setMinimumSize(new Dimension(600, 520));
    }

    /**
     * Left alignment is set on every child of the vertical BoxLayout so that labels and rows line
     * up on the left edge.
     */
    private static JLabel line(String t) {
        JLabel l = new JLabel(t);
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        return l;
    }

    private static JLabel section(String t) {
        JLabel l = new JLabel(t);
        // Section headings use the same font one point larger.
        l.setFont(l.getFont().deriveFont(l.getFont().getSize() + 1f));
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        return l;
    }

    private JPanel row4(JButton a, JButton b, JButton c, JButton d) {
        // Each row uses a left-aligned FlowLayout with 6-pixel horizontal and 4-pixel vertical
        // gaps.
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4));
        p.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.add(a);
        p.add(b);
        p.add(c);
        p.add(d);
        return p;
    }

    private JPanel row3(JButton a, JButton b, JButton c) {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4));
        p.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.add(a);
        p.add(b);
        p.add(c);
        return p;
    }

    /**
     * Takes any number of components, including a single button.
     */
    private JPanel flow(Component... cs) {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4));
        p.setAlignmentX(Component.LEFT_ALIGNMENT);
        for (Component c : cs) {
            p.add(c);
        }
        return p;
    }

    private JButton saleBtn(String title, String url) {
        JButton b = new JButton(title);
        b.addActionListener(e -> SaleWebUtil.open(url));
        return b;
    }

    /**
     * Shorthand for a button that only writes its result to the detail area and leaves the VIP
     * label alone.
     */
    private JButton act(String title, ApiCall call) {
        return act(title, false, call);
    }

    /**
     * The button's own title becomes the tag shown before the result.
     */
    private JButton act(String title, boolean refreshVip, ApiCall call) {
        JButton b = new JButton(title);
        b.addActionListener(e -> runApi(title, refreshVip, call, b));
        return b;
    }

    // Runs one API call off the EDT; only one call at a time.
    private void runApi(String title, boolean refreshVip, ApiCall call, JButton src) {
        // An empty card id makes every API button do nothing.
        if (busy || loggedCardId.isEmpty()) {
            return;
        }
        busy = true;
        // Only the clicked button is disabled; the other buttons stay enabled but are ignored
        // through the busy flag.
        src.setEnabled(false);
        new SwingWorker<BSPHPAPIResult, Void>() {
            @Override
            protected BSPHPAPIResult doInBackground() throws Exception {
                return call.get();
            }

            @Override
            protected void done() {
                // Re-enabled before get(), so the button comes back even when the call failed.
                src.setEnabled(true);
                try {
                    // get() rethrows a failure from the call wrapped in an exception; the catch
                    // then shows that exception's text and the VIP label keeps its old value.
                    BSPHPAPIResult r = get();
                    // An empty message leaves the label unchanged rather than blanking it.
                    if (refreshVip) {
                        String m = r.message();
                        if (m != null && !m.isEmpty()) {
                            vipLabel.setText(m);
                        }
                    }
                    String body = r.message();
                    if (body == null || body.isEmpty()) {
                        body = "\uff08\u65e0 data \u6587\u672c\uff09";
                    }
                    // For example, title T with code 1 and message ok shows "[T] code=1", then ok
                    // on the next line.
                    detail.setText("[" + title + "] code=" + r.code + "\n" + body);
                } catch (Exception ex) {
                    detail.setText(ex.toString());
                } finally {
                    // Cleared in finally so that a failed call still lets the next click through.
                    busy = false;
                }
            }
        }.execute();
    }

    /**
     * Logout does not check busy and can run while an API call is still in progress.
     */
    private void doLogout() {
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                client.logout();
                return null;
            }

            @Override
            protected void done() {
                // done() never calls get(), so an exception from logout is not shown and the
                // session end still fires.
                onSessionEnd.accept(null);
                dispose();
            }
        }.execute();
    }

    /**
     * Like a Supplier, but it may throw checked exceptions, which SwingWorker passes on through
     * get().
     */
    @FunctionalInterface
    private interface ApiCall {
        BSPHPAPIResult get() throws Exception;
    }
}
