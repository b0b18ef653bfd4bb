package com.zenlara.login;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * The card login: a successful login hides it and opens ControlPanelDialog, whose session end
 * shows it again.
 */
public final class CardLoginFrame extends JFrame {
    final CardZENLARAClient client = new CardZENLARAClient();
    private final JTextField card = new JTextField(20);
    private final JPasswordField pwd = new JPasswordField(20);
    private final JLabel status = new JLabel("\u5f85\u64cd\u4f5c");

    CardLoginFrame() {
        super("\u5361\u5bc6\u767b\u5f55\u6f14\u793a");
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        JButton login = new JButton("\u767b\u5f55");
        login.addActionListener(e -> login());
        JPanel form = new JPanel(new GridLayout(0, 2, 6, 6));
        form.add(new JLabel("\u5361\u53f7"));
        form.add(card);
        form.add(new JLabel("\u5361\u5bc6\u7801"));
        form.add(pwd);
        form.add(login);
        JPanel root = new JPanel(new BorderLayout(6, 6));
        root.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        root.add(form, BorderLayout.CENTER);
        root.add(status, BorderLayout.SOUTH);
        setContentPane(root);
        pack();
        setLocationRelativeTo(null);
    }

    private void login() {
        String id = card.getText().trim();
        String p = new String(pwd.getPassword());
        new SwingWorker<String, Void>() {
            private BSPHPAPIResult r;

            /** The card's expiry once the login succeeds (1011 or 9908, as in the account demo), else null. */
            @Override
            protected String doInBackground() throws Exception {
                r = client.login(id, p);
                return "1011".equals(r.code) || "9908".equals(r.code) ? client.getDateIC().message() : null;
            }

            @Override
            protected void done() {
                try {
                    String expiry = get();
                    if (expiry != null) {
                        openPanel(id, expiry);
                        return;
                    }
                    status.setText("code=" + r.code + " " + r.message());
                } catch (Exception ex) {
                    status.setText(ex.toString());
                }
                // Wide enough for the whole status line.
                pack();
            }
        }.execute();
    }

    /** Hides the login and opens the panel of the logged-in card; its session end shows the login again. */
    void openPanel(String id, String expiry) {
        setVisible(false);
        new ControlPanelDialog(this, client, id, expiry, v -> setVisible(true)).setVisible(true);
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> new CardLoginFrame().setVisible(true));
    }
}
