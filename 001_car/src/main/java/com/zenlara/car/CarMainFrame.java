/*
 * Builds a Swing window for account operations against a remote service. It has a notice box,
 * thirteen tabbed forms and a one-line status label. Each form's button reads its fields when
 * pressed and runs an AccountZENLARAClient call on a SwingWorker thread. The JSON reply's code and
 * message are written to the status label, and on some forms the codes 1011 or 9908 open a
 * ConsoleDialog. After the constructor builds every tab, initBootstrap connects in the background,
 * loads the notice and every captcha image registered in captchaLabels, and then asks the server
 * which of three captcha rows to show. The rows, labels and flags are shared between the EDT and
 * these workers.
 */
package com.zenlara.car;

import com.google.gson.JsonObject;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.MediaTracker;
import java.io.IOException;
import java.net.URL;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Holds one client for all tabs, plus the captcha rows and flags that the startup worker changes
 * after the tabs exist.
 */
final class CarMainFrame extends JFrame {
    /**
     * This single client serves every form, every captcha load and the console dialog.
     * refreshCaptcha reads its sessl() value and shows "请先连接" while that value is null or empty.
     */
    private final AccountZENLARAClient client = new AccountZENLARAClient();
    private final JTextArea notice = new JTextArea(3, 40);
    private final JLabel status = new JLabel("待操作");
    /**
     * Built from this frame's identity hash in hex, so the value is tied to this object rather
     * than to the machine. For example, a hash of 305419896 gives "JAVA-12345678". It pre-fills
     * the key and maxoror fields of several tabs.
     */
    private final String machineCode = "JAVA-" + Integer.toHexString(System.identityHashCode(this));
    /**
     * Each image label created by wrapCaptchaRow is added here in creation order, hidden rows
     * included. It is filled on the EDT during construction and later walked by
     * refreshAllCaptchas.
     */
    private final List<JLabel> captchaLabels = new ArrayList<>();
    private static final Font UI_FONT = new Font("SansSerif", Font.PLAIN, 12);
    private static final int INPUT_HEIGHT = 32;
    private static final int ROW_GAP = 20;
    /**
     * These type strings are sent one at a time to getCodeEnabled only when the combined query
     * returns no data.
     */
    private static final String TYPE_LOGIN = "INGES_LOGIN";
    private static final String TYPE_BACKTO = "INGES_MACK";
    private static final String TYPE_FEEDBACK = "INGES_SAY";
    private ConsoleDialog consoleDialog;
    /**
     * References are kept only for the three rows whose visibility the server controls. Every
     * other captcha row stays visible.
     */
    private JPanel loginCaptchaRow;
    private JPanel backtoCaptchaRow;
    private JPanel feedbackCaptchaRow;
    /**
     * The flags start true so that all captcha rows show until the server answers.
     * fetchCaptchaVisibility writes them on a worker thread, and applyCaptchaVisibility reads them
     * on the EDT.
     */
    private boolean loginCodeEnabled = true;
    private boolean backtoCodeEnabled = true;
    private boolean feedbackCodeEnabled = true;

    private static final DateTimeFormatter TIME_FMT = DateTimeFormatter.ofPattern("HH:mm:ss");

    CarMainFrame() {
        super("ZENLARA 账号演示 (zenlara.java.car)");
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(960, 680);
        setLocationRelativeTo(null);

        notice.setEditable(false);
        JPanel noticeBox = new JPanel(new BorderLayout());
        noticeBox.setBorder(BorderFactory.createTitledBorder("公告"));
        noticeBox.add(new JScrollPane(notice), BorderLayout.CENTER);

        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("密码登录", loginTab());
        tabs.addTab("短信登录", smsLoginTab());
        tabs.addTab("邮箱登录", emailLoginTab());
        tabs.addTab("账号注册", registerTab());
        tabs.addTab("短信注册", smsRegisterTab());
        tabs.addTab("邮箱注册", emailRegisterTab());
        tabs.addTab("解绑", unbindTab());
        tabs.addTab("充值", rechargeTab());
        tabs.addTab("短信找回", smsResetTab());
        tabs.addTab("邮箱找回", emailResetTab());
        tabs.addTab("找回密码", backtoTab());
        tabs.addTab("修改密码", changePwdTab());
        tabs.addTab("意见反馈", feedbackTab());

        JPanel root = new JPanel(new BorderLayout(6, 6));
        root.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
        root.add(noticeBox, BorderLayout.NORTH);
        root.add(tabs, BorderLayout.CENTER);
        root.add(status, BorderLayout.SOUTH);
        setContentPane(root);

        // Runs last because its EDT callback needs the captcha rows and captchaLabels that the tab
        // builders above create.
        initBootstrap();
    }

    private JPanel loginTab() {
        JTextField user = new JTextField("admin", 18);
        JTextField pwd = new JTextField("admin", 14);
        JTextField code = new JTextField(8);
        JPanel p = formPanel();
        p.add(wrapRow("账号", user));
        p.add(wrapRow("密码", pwd));
        loginCaptchaRow = wrapCaptchaRow("验证码", code);
        p.add(loginCaptchaRow);
        JButton login = new JButton("登录");
        // Does the same work as callAsync with openConsoleOnSuccess set to true, written inline.
        // If client.login throws, the worker ends before invokeLater, so the status label keeps
        // its old text.
        login.addActionListener(e -> new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                // The account and captcha are trimmed but the password is passed as typed, so
                // spaces around it are kept. The same rule holds for every password field in this
                // class.
                JsonObject r = client.login(user.getText().trim(), pwd.getText(), code.getText().trim());
                String m = msg(r);
                String codeText = codeText(r);
                SwingUtilities.invokeLater(() -> {
                    status.setText(logLine("[login.lg]", codeText, m));
                    Integer codeNum = code(r);
                    // code(r) returns null when the code is missing or not a number, so only a
                    // numeric 1011 or 9908 opens the console.
                    if (codeNum != null && (codeNum == 1011 || codeNum == 9908)) {
                        openConsole();
                    }
                });
                return null;
            }
        }.execute());
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 2));
        row.add(login);
        // These two buttons send a bare API name with no parameters and never open the console.
        row.add(callBtn("网络测试", "internet.in"));
        row.add(callBtn("版本", "v.in"));
        p.add(row);
        return p;
    }

    private JPanel smsLoginTab() {
        JTextField mobile = new JTextField(14);
        JTextField area = new JTextField("86", 6);
        JTextField coode = new JTextField(8);
        JTextField smsCode = new JTextField(8);
        // key and maxoror both start with machineCode and can be edited before sending.
        JTextField key = new JTextField(machineCode, 22);
        JTextField maxoror = new JTextField(machineCode, 22);
        JPanel p = formPanel();
        p.add(wrapRow("手机号", mobile));
        p.add(wrapRow("区号", area));
        p.add(wrapCaptchaRow("图形验证码", coode));
        p.add(wrapRow("短信验证码", smsCode));
        p.add(wrapRow("key", key));
        p.add(wrapRow("maxoror", maxoror));
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 2));
        // A blank area code falls back to "86". The first argument, "login" here, is the only
        // difference from the send buttons on the SMS register and reset tabs.
        row.add(btn("发送验证码", () -> callAsync("[send_sms.lg]", () -> client.sendSmsCode("login", mobile.getText().trim(), textOrDefault(area, "86"), coode.getText().trim()))));
        // Passing true lets a 1011 or 9908 reply open the console, as the password login button
        // does.
        row.add(btn("短信登录", () -> callAsync("[login_sms.lg]", () -> client.loginSms(mobile.getText().trim(), textOrDefault(area, "86"), smsCode.getText().trim(), key.getText().trim(), maxoror.getText().trim(), coode.getText().trim()), true)));
        p.add(row);
        return p;
    }

    private JPanel emailLoginTab() {
        JTextField email = new JTextField(20);
        JTextField coode = new JTextField(8);
        JTextField emailCode = new JTextField(10);
        JTextField key = new JTextField(machineCode, 22);
        JTextField maxoror = new JTextField(machineCode, 22);
        JPanel p = formPanel();
        p.add(wrapRow("邮箱", email));
        p.add(wrapCaptchaRow("图形验证码", coode));
        p.add(wrapRow("邮箱验证码", emailCode));
        p.add(wrapRow("key", key));
        p.add(wrapRow("maxoror", maxoror));
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 2));
        row.add(btn("发送验证码", () -> callAsync("[send_email.lg]", () -> client.sendEmailCode("login", email.getText().trim(), coode.getText().trim()))));
        row.add(btn("邮箱登录", () -> callAsync("[login_email.lg]", () -> client.loginEmail(email.getText().trim(), emailCode.getText().trim(), key.getText().trim(), maxoror.getText().trim(), coode.getText().trim()), true)));
        p.add(row);
        return p;
    }

    private JPanel registerTab() {
        JTextField user = new JTextField(18);
        JTextField pwd = new JTextField(14);
        JTextField pwdb = new JTextField(14);
        JTextField qq = new JTextField(12);
        JTextField mail = new JTextField(16);
        JTextField mobile = new JTextField(14);
        // The selected question's text is sent, not its index. String.valueOf turns a null
        // selection into "null".
        JComboBox<String> q = new JComboBox<>(new String[]{"你最喜欢的颜色？", "你母亲的名字？", "你父亲的名字？", "你的出生地？", "你最喜欢的食物？", "你的小学名称？", "自定义问题"});
        JTextField daan = new JTextField(18);
        JTextField code = new JTextField(8);
        JTextField ext = new JTextField(10);
        JPanel p = formPanel();
        p.add(wrapRow("账号", user));
        p.add(wrapRow("密码", pwd));
        p.add(wrapRow("确认密码", pwdb));
        p.add(wrapRow("QQ", qq));
        p.add(wrapRow("邮箱", mail));
        p.add(wrapRow("手机", mobile));
        p.add(wrapRow("密保问题", q));
        p.add(wrapRow("密保答案", daan));
        p.add(wrapCaptchaRow("验证码", code));
        p.add(wrapRow("推广码", ext));
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 2));
        // The form never compares pwd and pwdb; both are handed to registerAccount untouched.
        row.add(btn("注册", () -> callAsync("[registration.lg]", () -> client.registerAccount(user.getText().trim(), pwd.getText(), pwdb.getText(), code.getText().trim(), mobile.getText().trim(), String.valueOf(q.getSelectedItem()), daan.getText().trim(), qq.getText().trim(), mail.getText().trim(), ext.getText().trim()))));
        p.add(row);
        return p;
    }

    private JPanel smsRegisterTab() {
        JTextField mobile = new JTextField(14);
        JTextField area = new JTextField("86", 6);
        JTextField coode = new JTextField(8);
        JTextField smsCode = new JTextField(8);
        JTextField user = new JTextField(14);
        JTextField pwd = new JTextField(12);
        JTextField pwdb = new JTextField(12);
        JTextField key = new JTextField(machineCode, 22);
        JPanel p = formPanel();
        p.add(wrapRow("手机号", mobile));
        p.add(wrapRow("区号", area));
        p.add(wrapCaptchaRow("图形验证码", coode));
        p.add(wrapRow("短信验证码", smsCode));
        p.add(wrapRow("账号", user));
        p.add(wrapRow("密码", pwd));
        p.add(wrapRow("确认密码", pwdb));
        p.add(wrapRow("key", key));
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 2));
        // Same send call as the SMS login tab, with the purpose "register".
        row.add(btn("发送验证码", () -> callAsync("[send_sms.lg]", () -> client.sendSmsCode("register", mobile.getText().trim(), textOrDefault(area, "86"), coode.getText().trim()))));
        row.add(btn("短信注册", () -> callAsync("[register_sms.lg]", () -> client.registerSms(user.getText().trim(), mobile.getText().trim(), textOrDefault(area, "86"), smsCode.getText().trim(), pwd.getText(), pwdb.getText(), key.getText().trim(), coode.getText().trim()))));
        p.add(row);
        return p;
    }

    private JPanel emailRegisterTab() {
        JTextField email = new JTextField(20);
        JTextField coode = new JTextField(8);
        JTextField emailCode = new JTextField(10);
        JTextField user = new JTextField(14);
        JTextField pwd = new JTextField(12);
        JTextField pwdb = new JTextField(12);
        JTextField key = new JTextField(machineCode, 22);
        JPanel p = formPanel();
        p.add(wrapRow("邮箱", email));
        p.add(wrapCaptchaRow("图形验证码", coode));
        p.add(wrapRow("邮箱验证码", emailCode));
        p.add(wrapRow("账号", user));
        p.add(wrapRow("密码", pwd));
        p.add(wrapRow("确认密码", pwdb));
        p.add(wrapRow("key", key));
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 2));
        row.add(btn("发送验证码", () -> callAsync("[send_email.lg]", () -> client.sendEmailCode("register", email.getText().trim(), coode.getText().trim()))));
        row.add(btn("邮箱注册", () -> callAsync("[register_email.lg]", () -> client.registerEmail(user.getText().trim(), email.getText().trim(), emailCode.getText().trim(), pwd.getText(), pwdb.getText(), key.getText().trim(), coode.getText().trim()))));
        p.add(row);
        return p;
    }

    private JPanel unbindTab() {
        JTextField user = new JTextField(18);
        JTextField pwd = new JTextField(14);
        JPanel p = formPanel();
        p.add(wrapRow("账号", user));
        p.add(wrapRow("密码", pwd));
        // btnRow wraps this single button at the fixed 96×32 button size.
        p.add(btnRow(btn("解绑", () -> callAsync("[jiekey.lg]", () -> client.unbind(user.getText().trim(), pwd.getText())))));
        return p;
    }

    private JPanel rechargeTab() {
        JTextField user = new JTextField(18);
        JTextField userpwd = new JTextField(14);
        JTextField ka = new JTextField(16);
        JTextField pwd = new JTextField(16);
        // Starts selected, and its state is passed to recharge as a boolean.
        JCheckBox verifyPwd = new JCheckBox("验证登录密码(防充错)", true);
        JPanel p = formPanel();
        p.add(wrapRow("充值账号", user));
        p.add(wrapRow("登录密码", userpwd));
        p.add(wrapRow("充值卡号", ka));
        p.add(wrapRow("充值密码", pwd));
        p.add(wrapRow("是否验证密码", verifyPwd));
        // The card password is trimmed, but the account login password is not.
        p.add(btnRow(btn("充值", () -> callAsync("[chong.lg]", () -> client.recharge(user.getText().trim(), userpwd.getText(), verifyPwd.isSelected(), ka.getText().trim(), pwd.getText().trim())))));
        return p;
    }

    private JPanel smsResetTab() {
        JTextField mobile = new JTextField(14);
        JTextField area = new JTextField("86", 6);
        JTextField coode = new JTextField(8);
        JTextField smsCode = new JTextField(8);
        JTextField pwd = new JTextField(12);
        JTextField pwdb = new JTextField(12);
        JPanel p = formPanel();
        p.add(wrapRow("手机号", mobile));
        p.add(wrapRow("区号", area));
        p.add(wrapCaptchaRow("图形验证码", coode));
        p.add(wrapRow("短信验证码", smsCode));
        p.add(wrapRow("新密码", pwd));
        p.add(wrapRow("确认新密码", pwdb));
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 2));
        // Same send call as the other SMS tabs, with the purpose "reset".
        row.add(btn("发送验证码", () -> callAsync("[send_sms.lg]", () -> client.sendSmsCode("reset", mobile.getText().trim(), textOrDefault(area, "86"), coode.getText().trim()))));
        row.add(btn("短信找回", () -> callAsync("[resetpwd_sms.lg]", () -> client.resetSmsPwd(mobile.getText().trim(), textOrDefault(area, "86"), smsCode.getText().trim(), pwd.getText(), pwdb.getText(), coode.getText().trim()))));
        p.add(row);
        return p;
    }

    private JPanel emailResetTab() {
        JTextField email = new JTextField(20);
        JTextField coode = new JTextField(8);
        JTextField emailCode = new JTextField(10);
        JTextField pwd = new JTextField(12);
        JTextField pwdb = new JTextField(12);
        JPanel p = formPanel();
        p.add(wrapRow("邮箱", email));
        p.add(wrapCaptchaRow("图形验证码", coode));
        p.add(wrapRow("邮箱验证码", emailCode));
        p.add(wrapRow("新密码", pwd));
        p.add(wrapRow("确认新密码", pwdb));
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 2));
        // Same send call as the other email tabs, with the purpose "reset".
        row.add(btn("发送验证码", () -> callAsync("[send_email.lg]", () -> client.sendEmailCode("reset", email.getText().trim(), coode.getText().trim()))));
        row.add(btn("邮箱找回", () -> callAsync("[resetpwd_email.lg]", () -> client.resetEmailPwd(email.getText().trim(), emailCode.getText().trim(), pwd.getText(), pwdb.getText(), coode.getText().trim()))));
        p.add(row);
        return p;
    }

    private JPanel backtoTab() {
        JTextField user = new JTextField(18);
        // Uses the same question list as the register tab, so a question chosen at registration
        // can be picked again here.
        JComboBox<String> q = new JComboBox<>(new String[]{"你最喜欢的颜色？", "你母亲的名字？", "你父亲的名字？", "你的出生地？", "你最喜欢的食物？", "你的小学名称？", "自定义问题"});
        JTextField daan = new JTextField(18);
        JTextField pwd = new JTextField(12);
        JTextField pwdb = new JTextField(12);
        JTextField coode = new JTextField(8);
        JPanel p = formPanel();
        p.add(wrapRow("账号", user));
        p.add(wrapRow("密保问题", q));
        p.add(wrapRow("密保答案", daan));
        p.add(wrapRow("新密码", pwd));
        p.add(wrapRow("确认新密码", pwdb));
        // Kept in a field so that applyCaptchaVisibility can hide it when the server turns off
        // recovery captchas.
        backtoCaptchaRow = wrapCaptchaRow("验证码", coode);
        p.add(backtoCaptchaRow);
        p.add(btnRow(btn("找回密码", () -> callAsync("[backto.lg]", () -> client.backto(user.getText().trim(), pwd.getText(), pwdb.getText(), String.valueOf(q.getSelectedItem()), daan.getText().trim(), coode.getText().trim())))));
        return p;
    }

    private JPanel changePwdTab() {
        JTextField user = new JTextField(18);
        JTextField oldPwd = new JTextField(12);
        JTextField newPwd = new JTextField(12);
        JTextField newPwdb = new JTextField(12);
        JTextField img = new JTextField(8);
        JPanel p = formPanel();
        p.add(wrapRow("账号", user));
        p.add(wrapRow("旧密码", oldPwd));
        p.add(wrapRow("新密码", newPwd));
        p.add(wrapRow("确认新密码", newPwdb));
        // This captcha row is not stored, so server settings never hide it.
        p.add(wrapCaptchaRow("验证码", img));
        p.add(btnRow(btn("修改密码", () -> callAsync("[password.lg]", () -> client.changePassword(user.getText().trim(), oldPwd.getText(), newPwd.getText(), newPwdb.getText(), img.getText().trim())))));
        return p;
    }

    private JPanel feedbackTab() {
        JTextField user = new JTextField(16);
        JTextField pwd = new JTextField(12);
        JTextField title = new JTextField(18);
        JTextField qq = new JTextField(16);
        JComboBox<String> leix = new JComboBox<>(new String[]{"建议反馈", "BUG", "使用问题"});
        JTextArea txt = new JTextArea(4, 30);
        JTextField coode = new JTextField(8);
        JPanel p = formPanel();
        p.add(wrapRow("账号", user));
        p.add(wrapRow("密码", pwd));
        p.add(wrapRow("标题", title));
        p.add(wrapRow("联系", qq));
        p.add(wrapRow("类型", leix));
        p.add(wrapRow("内容", new JScrollPane(txt)));
        feedbackCaptchaRow = wrapCaptchaRow("验证码", coode);
        p.add(feedbackCaptchaRow);
        // The content area is trimmed as a whole, which removes outer spaces and newlines but
        // keeps inner line breaks.
        p.add(btnRow(btn("提交", () -> callAsync("[liuyan.in]", () -> client.feedback(user.getText().trim(), pwd.getText(), title.getText().trim(), qq.getText().trim(), String.valueOf(leix.getSelectedItem()), txt.getText().trim(), coode.getText().trim())))));
        return p;
    }

    /**
     * The status tag is built from the API name, so "internet.in" logs as "[internet.in]".
     * Map.of() sends an empty, immutable parameter map.
     */
    private JButton callBtn(String title, String api) {
        JButton b = new JButton(title);
        b.addActionListener(e -> callAsync("[" + api + "]", () -> client.call(api, Map.of())));
        return b;
    }

    /**
     * Stacks rows top to bottom. Each row caps its own maximum height, so extra space is not
     * spread into the rows.
     */
    private JPanel formPanel() {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
        return p;
    }

    private JPanel wrapRow(String label, Component field) {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        JLabel l = new JLabel(label + "：");
        l.setPreferredSize(new Dimension(82, 18));
        l.setFont(UI_FONT);
        styleInput(field);
        row.add(l);
        row.add(field);
        row.setBorder(BorderFactory.createEmptyBorder(0, 0, ROW_GAP, 0));
        // The height cap is 32 + 20 = 52. This matches the row's input height plus its bottom gap,
        // and stops the Y_AXIS BoxLayout from stretching rows when the tab is taller than its
        // content.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, INPUT_HEIGHT + ROW_GAP));
        return row;
    }

    /**
     * Like wrapRow, and also adds a 110×32 image label and a refresh button. The label is
     * registered in captchaLabels, and its refresh button reloads only that label.
     */
    private JPanel wrapCaptchaRow(String label, JTextField field) {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        JLabel l = new JLabel(label + "：");
        l.setPreferredSize(new Dimension(82, 18));
        l.setFont(UI_FONT);
        styleInput(field);
        row.add(l);
        row.add(field);
        JLabel img = new JLabel("验证码加载中");
        img.setFont(UI_FONT);
        img.setPreferredSize(new Dimension(110, INPUT_HEIGHT));
        img.setBorder(BorderFactory.createEtchedBorder());
        captchaLabels.add(img);
        row.add(img);
        JButton refresh = new JButton("刷新");
        refresh.setFont(UI_FONT);
        refresh.setPreferredSize(new Dimension(58, INPUT_HEIGHT));
        refresh.addActionListener(e -> refreshCaptcha(img));
        row.add(refresh);
        row.setBorder(BorderFactory.createEmptyBorder(0, 0, ROW_GAP, 0));
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, INPUT_HEIGHT + ROW_GAP));
        return row;
    }

    /**
     * Starts one background load per registered label, hidden rows included, so eleven captcha
     * rows mean eleven requests.
     */
    private void refreshAllCaptchas() {
        for (JLabel label : captchaLabels) {
            refreshCaptcha(label);
        }
    }

    /**
     * Called on the EDT. The sessl value is read once here and captured by the worker, so a later
     * change does not affect a load already started.
     */
    private void refreshCaptcha(JLabel label) {
        String sessl = client.sessl();
        if (sessl == null || sessl.isEmpty()) {
            label.setIcon(null);
            label.setText("请先连接");
            return;
        }
        label.setText("加载中...");
        label.setIcon(null);
        new SwingWorker<Void, Void>() {
            private ImageIcon icon;
            private String err;

            @Override
            protected Void doInBackground() {
                try {
                    // The timestamp parameter makes each URL unique, so a refresh asks for a new
                    // image instead of reusing a cached one.
                    String u = AccountZENLARAClient.url() + "?m=coode&sessl=" + sessl + "&_=" + System.currentTimeMillis();
                    // ImageIcon(URL) waits until the image is loaded, which is why this runs in
                    // doInBackground and not on the EDT. A failed load throws nothing, so its
                    // status is checked.
                    ImageIcon loaded = new ImageIcon(new URL(u));
                    if (loaded.getImageLoadStatus() != MediaTracker.COMPLETE) {
                        throw new IOException("图片无法读取");
                    }
                    Image raw = loaded.getImage();
                    // Scaled to 110×32, the label's preferred size, so the image fills the label
                    // exactly.
                    Image scaled = raw.getScaledInstance(110, INPUT_HEIGHT, Image.SCALE_SMOOTH);
                    icon = new ImageIcon(scaled);
                } catch (Exception e) {
                    err = e.getMessage();
                }
                return null;
            }

            @Override
            protected void done() {
                if (icon != null) {
                    label.setText("");
                    label.setIcon(icon);
                } else {
                    label.setIcon(null);
                    label.setText("加载失败");
                    // Overwrites the status label, which replaces the result of the last API call.
                    status.setText("验证码加载失败: " + (err == null ? "-" : err));
                }
            }
        }.execute();
    }

    private JPanel btnRow(JButton b) {
        b.setFont(UI_FONT);
        b.setPreferredSize(new Dimension(96, INPUT_HEIGHT));
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        row.add(b);
        return row;
    }

    /**
     * The Runnable runs on the EDT. Every action passed in here only starts a worker through
     * callAsync, so the UI does not block.
     */
    private JButton btn(String title, Runnable r) {
        JButton b = new JButton(title);
        b.setFont(UI_FONT);
        b.setPreferredSize(new Dimension(96, INPUT_HEIGHT));
        b.addActionListener(e -> r.run());
        return b;
    }

    /**
     * Sets minimum widths and fixed heights by component type; other types only get the font. For
     * example, a JTextField(8) that is narrower than 110 is widened to 110, while a wider
     * 20-column field keeps its width. A scroll pane becomes 32 × 2 + 14 = 78 tall, and a check
     * box gets 6 extra pixels of width.
     */
    private void styleInput(Component c) {
        c.setFont(UI_FONT);
        if (c instanceof JTextField tf) {
            Dimension d = tf.getPreferredSize();
            tf.setPreferredSize(new Dimension(Math.max(d.width, 110), INPUT_HEIGHT));
        } else if (c instanceof JComboBox<?> cb) {
            Dimension d = cb.getPreferredSize();
            cb.setPreferredSize(new Dimension(Math.max(d.width, 150), INPUT_HEIGHT));
        } else if (c instanceof JScrollPane sp) {
            Dimension d = sp.getPreferredSize();
            sp.setPreferredSize(new Dimension(Math.max(d.width, 280), INPUT_HEIGHT * 2 + 14));
        } else if (c instanceof JCheckBox chk) {
            Dimension d = chk.getPreferredSize();
            chk.setPreferredSize(new Dimension(d.width + 6, INPUT_HEIGHT));
        }
    }

    /**
     * Used by every form except the SMS and email login buttons, so by default no reply opens the
     * console.
     */
    private void callAsync(String tag, APICall c) {
        callAsync(tag, c, false);
    }

    private void callAsync(String tag, APICall c, boolean openConsoleOnSuccess) {
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                // Runs on the worker thread, and the text is prepared here too. Only the label
                // update and the console check are posted to the EDT. If c.run throws, nothing is
                // posted and the status keeps its previous text.
                JsonObject r = c.run();
                String m = msg(r);
                String codeText = codeText(r);
                SwingUtilities.invokeLater(() -> {
                    status.setText(logLine(tag, codeText, m));
                    if (openConsoleOnSuccess) {
                        Integer codeNum = code(r);
                        if (codeNum != null && (codeNum == 1011 || codeNum == 9908)) {
                            openConsole();
                        }
                    }
                });
                return null;
            }
        }.execute();
    }

    /**
     * A null reply becomes "请求失败". Otherwise the reply's "data" element is formatted by the
     * client's msg helper.
     */
    private static String msg(JsonObject r) {
        return r == null ? "请求失败" : AccountZENLARAClient.msg(r.get("data"));
    }

    /**
     * Returns null when "code" is absent, JSON null or not readable as an int. Gson's getAsInt
     * also parses a string, so "1011" yields 1011, while "abc" throws and yields null.
     */
    private static Integer code(JsonObject r) {
        if (r == null || !r.has("code") || r.get("code").isJsonNull()) {
            return null;
        }
        try {
            return r.get("code").getAsInt();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the code as text for the status line, or "-" when it is absent or JSON null.
     */
    private static String codeText(JsonObject r) {
        if (r == null || !r.has("code") || r.get("code").isJsonNull()) {
            return "-";
        }
        return r.get("code").getAsString();
    }

    /**
     * For example, tag "[chong.lg]", code "0" and message "ok" at 14:05:09 give "[14:05:09]
     * [chong.lg] code=0 ok". The label shows only the latest line.
     */
    private static String logLine(String tag, String code, String message) {
        return "[" + LocalTime.now().format(TIME_FMT) + "] " + tag + " code=" + code + " " + message;
    }

    /**
     * Keeps at most one dialog. A dialog that is still displayable, meaning it has not been
     * disposed, is shown and brought to front. Otherwise a new one is built with the shared
     * client.
     */
    private void openConsole() {
        if (consoleDialog != null && consoleDialog.isDisplayable()) {
            consoleDialog.setVisible(true);
            consoleDialog.toFront();
            return;
        }
        consoleDialog = new ConsoleDialog(this, client);
        consoleDialog.setVisible(true);
    }

    /**
     * Blank or all-space input returns the default, so "  " gives "86". Any other input is
     * returned trimmed.
     */
    private static String textOrDefault(JTextField f, String def) {
        String v = f.getText().trim();
        return v.isEmpty() ? def : v;
    }

    /**
     * A custom interface is used instead of Supplier so that client calls can throw checked
     * exceptions, which the worker then absorbs.
     */
    @FunctionalInterface
    private interface APICall {
        JsonObject run() throws Exception;
    }

    private void initBootstrap() {
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() {
                try {
                    // The notice and captchas are loaded only when bootstrap returns true.
                    if (client.bootstrap()) {
                        JsonObject n = client.call("gg.in", Map.of());
                        String text = n == null ? "公告获取失败" : AccountZENLARAClient.msg(n.get("data"));
                        SwingUtilities.invokeLater(() -> {
                            // A null or empty notice shows "暂无公告". The text is applied on the EDT
                            // because Swing components must be changed there.
                            notice.setText(text == null || text.isEmpty() ? "暂无公告" : text);
                            status.setText("服务已连接");
                            // Applies the default flags, all true, and starts loading every
                            // captcha before the server's visibility answer arrives.
                            applyCaptchaVisibility();
                            refreshAllCaptchas();
                        });
                        // Still on the worker thread, so the blocking visibility queries do not
                        // freeze the UI. Their result is re-applied through a second invokeLater.
                        fetchCaptchaVisibility();
                    } else {
                        // When bootstrap returns false, the captcha labels keep their initial
                        // "验证码加载中" text.
                        SwingUtilities.invokeLater(() -> status.setText("初始化失败"));
                    }
                } catch (Exception e) {
                    SwingUtilities.invokeLater(() -> status.setText("初始化失败: " + e.getMessage()));
                }
                return null;
            }
        }.execute();
    }

    /**
     * Tries the combined setting first and falls back to three per-type queries when it has no
     * data. Flags missing from a short combined string keep their current values, and index 1 is
     * ignored. Any exception leaves all flags unchanged and skips the re-apply.
     */
    private void fetchCaptchaVisibility() {
        try {
            JsonObject all = client.getCodeEnabled();
            if (all != null && all.has("data") && !all.get("data").isJsonNull()) {
                // '|'-separated flags: index 0 login, 2 password recovery, 3 feedback
                String data = all.get("data").getAsString();
                // The -1 limit keeps trailing empty parts. For example, "checked||checked|" splits
                // into four parts, giving login true, recovery true and feedback false, instead of
                // losing index 3.
                String[] parts = data.split("\\|", -1);
                if (parts.length > 0) {
                    loginCodeEnabled = "checked".equalsIgnoreCase(parts[0].trim());
                }
                if (parts.length > 2) {
                    backtoCodeEnabled = "checked".equalsIgnoreCase(parts[2].trim());
                }
                if (parts.length > 3) {
                    feedbackCodeEnabled = "checked".equalsIgnoreCase(parts[3].trim());
                }
            } else {
                loginCodeEnabled = isChecked(client.getCodeEnabled(TYPE_LOGIN));
                backtoCodeEnabled = isChecked(client.getCodeEnabled(TYPE_BACKTO));
                feedbackCodeEnabled = isChecked(client.getCodeEnabled(TYPE_FEEDBACK));
            }
            // Posted to the EDT because this method runs on the startup worker thread.
            SwingUtilities.invokeLater(this::applyCaptchaVisibility);
        } catch (Exception ignore) {
        }
    }

    /**
     * No reply, no "data" or JSON null counts as enabled, so the captcha stays shown. Otherwise
     * the trimmed data must equal "checked" ignoring case: "Checked " gives true, and "" gives
     * false.
     */
    private boolean isChecked(JsonObject r) {
        if (r == null || !r.has("data") || r.get("data").isJsonNull()) {
            return true;
        }
        return "checked".equalsIgnoreCase(r.get("data").getAsString().trim());
    }

    /**
     * Hiding a row does not clear its field. The login call, for example, still sends whatever
     * text the hidden captcha field holds.
     */
    private void applyCaptchaVisibility() {
        if (loginCaptchaRow != null) {
            loginCaptchaRow.setVisible(loginCodeEnabled);
        }
        if (backtoCaptchaRow != null) {
            backtoCaptchaRow.setVisible(backtoCodeEnabled);
        }
        if (feedbackCaptchaRow != null) {
            feedbackCaptchaRow.setVisible(feedbackCodeEnabled);
        }
        // revalidate lets the BoxLayout close or reopen the space of rows whose visibility just
        // changed, and repaint redraws the window.
        revalidate();
        repaint();
    }
}
