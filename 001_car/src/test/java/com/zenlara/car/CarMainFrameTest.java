/*
 * Drives CarMainFrame end to end on the Swing event thread, against an in-process ZenlaraStandIn
 * server whose settings text picks the data each API answers. Each test opens the frame, types
 * into labelled rows, clicks buttons and waits for the status line, whose text carries the api
 * name, the code and the reply. Every test ends through close, which disposes all windows and
 * stops the server, so the next test starts with a fresh frame and port.
 */
package com.zenlara.car;

import static com.zenlara.car.SwingTestSupport.all;
import static com.zenlara.car.SwingTestSupport.assertHas;
import static com.zenlara.car.SwingTestSupport.button;
import static com.zenlara.car.SwingTestSupport.closeAll;
import static com.zenlara.car.SwingTestSupport.deadServer;
import static com.zenlara.car.SwingTestSupport.edt;
import static com.zenlara.car.SwingTestSupport.find;
import static com.zenlara.car.SwingTestSupport.standIn;
import static com.zenlara.car.SwingTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenlara.stubs.ZenlaraStandIn;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** CarMainFrame and its console against the stand-in, under a display. */
class CarMainFrameTest {
    private ZenlaraStandIn server;
    private CarMainFrame frame;

    /**
     * Runs after each test, including after a failure, so no window or server leaks into the next
     * test. server stays null in the test that never starts one, and closeAll skips a null server.
     */
    @AfterEach
    void close() throws Exception {
        closeAll(server);
    }

    /** Opens the frame against a stand-in with these settings and waits for its session. */
    private void open(String settings) throws Exception {
        server = standIn(settings);
        openFrame();
        // This text on the status line is the sign that the frame has its session; waiting for it
        // keeps the test from clicking before start-up finishes.
        waitFor("session", () -> status().getText().equals("服务已连接"));
    }

    private void openFrame() throws Exception {
        // Built and shown on the event thread, as Swing requires, with edt handing the frame back
        // to the test.
        frame = edt(() -> {
            CarMainFrame f = new CarMainFrame();
            f.setVisible(true);
            return f;
        });
    }

    private JLabel status() {
        // The status line is whatever the content pane's BorderLayout holds in its SOUTH slot.
        return (JLabel) ((BorderLayout) frame.getContentPane().getLayout()).getLayoutComponent(BorderLayout.SOUTH);
    }

    private Container tab(String title) {
        JTabbedPane tabs = find(frame, JTabbedPane.class, t -> true);
        // indexOfTab gives -1 for an unknown title, and getComponentAt then throws, so a mistyped
        // tab name fails the test at once.
        return (Container) tabs.getComponentAt(tabs.indexOfTab(title));
    }

    /** The captcha row of a tab: the row of its 刷新 button. */
    private Container captchaRow(String tab) {
        return button(tab(tab), JButton.class, "刷新").getParent();
    }

    private void type(String tab, String label, String value) throws Exception {
        edt(() -> {
            // A field row is a JPanel whose first child is a JLabel reading the label plus a
            // full-width colon, with the text field as its second child. For example, 手机号 matches
            // the row labelled 手机号：.
            JPanel row = find(tab(tab), JPanel.class, p -> p.getComponentCount() > 1
                    && p.getComponent(0) instanceof JLabel l && l.getText().equals(label + "："));
            ((JTextComponent) row.getComponent(1)).setText(value);
            return null;
        });
    }

    /** Clicks a button of the tab and returns the status line that its answer gives. */
    private String press(String tab, String button) throws Exception {
        edt(() -> {
            // Clearing the line first lets the wait below tell the new answer from the previous
            // one; otherwise the old text would end the wait at once.
            status().setText("");
            button(tab(tab), JButton.class, button).doClick();
            return null;
        });
        waitFor(button, () -> !status().getText().isEmpty());
        return status().getText();
    }

    private boolean consoleOpen() {
        return Arrays.stream(frame.getOwnedWindows()).anyMatch(ConsoleDialog.class::isInstance);
    }

    @Test
    void startShowsNoticeAndACaptchaInEveryRowThatEachRefreshReloads() throws Exception {
        open("gg.in=今日公告\n");
        assertEquals("今日公告", edt(() -> find((Container) ((BorderLayout) frame.getContentPane().getLayout())
                .getLayoutComponent(BorderLayout.NORTH), JTextArea.class, a -> true).getText()));
        List<JLabel> images = edt(() -> all(frame, JButton.class, b -> b.getText().equals("刷新")).stream()
                .map(b -> (JLabel) b.getParent().getComponent(2)).toList());
        // Eleven rows across all tabs have a refresh button. In each row the captcha image is the
        // third child and the button is the fourth.
        assertEquals(11, images.size());
        waitFor("every captcha", () -> images.stream().allMatch(l -> l.getIcon() != null));
        // Icons are kept by reference, so the check below can tell a reloaded image from an
        // untouched one.
        Icon[] before = edt(() -> images.stream().map(JLabel::getIcon).toArray(Icon[]::new));
        edt(() -> {
            ((JButton) images.get(4).getParent().getComponent(3)).doClick();
            return null;
        });
        waitFor("a new captcha", () -> images.get(4).getIcon() != null && images.get(4).getIcon() != before[4]);
        // Only the clicked fifth row changes; every other row must still hold the very same icon
        // object.
        for (int i = 0; i < images.size(); i++) {
            if (i != 4) {
                assertSame(before[i], images.get(i).getIcon());
            }
        }
        // From here on, requests go to a port with no listener, so the next refresh must fail.
        deadServer();
        edt(() -> {
            ((JButton) images.get(4).getParent().getComponent(3)).doClick();
            return null;
        });
        waitFor("a failed captcha", () -> images.get(4).getText().equals("加载失败"));
        assertHas(status().getText(), "验证码加载失败: 图片无法读取");
    }

    @Test
    void passwordLoginIsRefusedWithoutConsoleWhileNetworkTestAndVersionAnswer() throws Exception {
        open("v.in=9.9.9\n");
        // No user is typed, so the status echoes the fields' initial admin values, and the server
        // refuses the login with 403.
        assertHas(press("密码登录", "登录"), "[login.lg] code=403", "user=admin, pwd=admin");
        assertFalse(consoleOpen());
        assertHas(press("密码登录", "网络测试"), "[internet.in] code=200");
        assertHas(press("密码登录", "版本"), "[v.in] code=200 9.9.9");
    }

    @Test
    void smsAndEmailLoginSendTheirCodesAndAreRefused() throws Exception {
        open("");
        type("短信登录", "手机号", "13800000000");
        assertHas(press("短信登录", "发送验证码"), "[send_sms.lg] code=200", "scene=login, mobile=13800000000, area=86");
        assertHas(press("短信登录", "短信登录"), "[login_sms.lg] code=403", "mobile=13800000000");
        type("邮箱登录", "邮箱", "a@b.c");
        assertHas(press("邮箱登录", "发送验证码"), "[send_email.lg] code=200", "scene=login, email=a@b.c");
        assertHas(press("邮箱登录", "邮箱登录"), "[login_email.lg] code=403", "email=a@b.c");
        assertFalse(consoleOpen());
    }

    @Test
    void theThreeRegistrationsAndTheirCodesAreAcknowledged() throws Exception {
        open("");
        type("账号注册", "账号", "neo");
        // Untyped fields are sent with their initial values, as the echoed security question
        // shows.
        assertHas(press("账号注册", "注册"), "[registration.lg] code=200", "user=neo", "mibao=你最喜欢的颜色？");
        type("短信注册", "手机号", "139");
        assertHas(press("短信注册", "发送验证码"), "[send_sms.lg] code=200", "scene=register, mobile=139");
        assertHas(press("短信注册", "短信注册"), "[register_sms.lg] code=200", "mobile=139");
        type("邮箱注册", "邮箱", "x@y.z");
        assertHas(press("邮箱注册", "发送验证码"), "[send_email.lg] code=200", "scene=register, email=x@y.z");
        assertHas(press("邮箱注册", "邮箱注册"), "[register_email.lg] code=200", "email=x@y.z");
    }

    @Test
    void accountTabsReachTheServerWithWhatWasTyped() throws Exception {
        open("");
        type("解绑", "账号", "u1");
        assertHas(press("解绑", "解绑"), "[jiekey.lg] code=403", "user=u1");
        type("充值", "充值账号", "u2");
        type("充值", "登录密码", "lp");
        // With the checkbox in its initial checked state, the login password is sent as userpwd.
        assertHas(press("充值", "充值"), "[chong.lg] code=403", "user=u2", "userpwd=lp");
        edt(() -> {
            find(tab("充值"), JCheckBox.class, c -> true).setSelected(false);
            return null;
        });
        String unchecked = press("充值", "充值");
        assertHas(unchecked, "[chong.lg] code=403", "user=u2");
        // Unchecked, the request carries no userpwd field at all, matching
        // AccountZENLARAClient.recharge.
        assertFalse(unchecked.contains("userpwd"), unchecked);
        assertHas(press("短信找回", "发送验证码"), "[send_sms.lg] code=200", "scene=reset");
        assertHas(press("短信找回", "短信找回"), "[resetpwd_sms.lg] code=200");
        assertHas(press("邮箱找回", "发送验证码"), "[send_email.lg] code=200", "scene=reset");
        assertHas(press("邮箱找回", "邮箱找回"), "[resetpwd_email.lg] code=200");
        type("找回密码", "账号", "u3");
        assertHas(press("找回密码", "找回密码"), "[backto.lg] code=200", "user=u3");
        type("修改密码", "旧密码", "old1");
        assertHas(press("修改密码", "修改密码"), "[password.lg] code=200", "oldPwd=old1");
        type("意见反馈", "标题", "hello");
        assertHas(press("意见反馈", "提交"), "[liuyan.in] code=200", "title=hello", "leix=建议反馈");
    }

    @Test
    void consoleOpenedAsAfterALoginLogsEveryButton() throws Exception {
        open("logica.in=1\nappcustom.in.myvip=vipcfg\n");
        // The console is opened directly through the private method, because this server refuses
        // every login.
        Method openConsole = CarMainFrame.class.getDeclaredMethod("openConsole");
        openConsole.setAccessible(true);
        edt(() -> openConsole.invoke(frame));
        assertTrue(consoleOpen());
        Window console = Arrays.stream(frame.getOwnedWindows()).filter(ConsoleDialog.class::isInstance).findFirst().orElseThrow();
        JTextArea out = find(console, JTextArea.class, a -> true);
        List<JButton> buttons = all(console, JButton.class, b -> !b.getText().isEmpty());
        // There are seventeen labelled buttons, and each must append exactly one line, in click
        // order.
        assertEquals(17, buttons.size());
        for (int i = 0; i < buttons.size(); i++) {
            JButton b = buttons.get(i);
            edt(() -> {
                b.doClick();
                return null;
            });
            int lines = i + 1;
            // Waiting for i + 1 complete lines proves that each click added exactly one line, and
            // the indexed line must name that button.
            waitFor(b.getText(), () -> out.getText().split("\n").length == lines && out.getText().endsWith("\n"));
            assertHas(out.getText().split("\n")[i], "[" + b.getText() + "] code=");
        }
        // Values set in the settings come back verbatim, the server date begins with 20, and
        // [检测到期] is refused with 403.
        assertHas(out.getText(), "[服务器时间] code=200 20", "[逻辑值A] code=200 1\n", "[VIP配置] code=200 vipcfg\n",
                "[检测到期] code=403 licence check refused", "[注销登录] code=200 acknowledged");
    }

    @Test
    void captchaSwitchesShowAndHideTheirRows() throws Exception {
        // Combined flags keep a trailing empty field: feedback is off.
        open("getcode.in=checked||checked|\n");
        // Split on |, the four fields are login, register, recovery and feedback, so
        // checked||checked| gives checked, empty, checked, empty.
        waitFor("feedback captcha hidden", () -> !captchaRow("意见反馈").isVisible());
        assertTrue(edt(() -> captchaRow("密码登录").isVisible() && captchaRow("找回密码").isVisible()));
        // Closing mid-test disposes the frame and stops the first server before the second open
        // sets up another.
        close();
        // No combined data: one answer per type, a missing one counting as on.
        open("getcode.in.INGES_LOGIN=\ngetcode.in.INGES_SAY=checked\n");
        waitFor("login captcha hidden", () -> !captchaRow("密码登录").isVisible());
        assertTrue(edt(() -> captchaRow("找回密码").isVisible() && captchaRow("意见反馈").isVisible()));
    }

    @Test
    void aServerThatDoesNotAnswerShowsRequestFailed() throws Exception {
        // The address points at a dead port before the frame exists, so its start-up requests fail
        // and the status begins with 初始化失败.
        deadServer();
        openFrame();
        waitFor("failed start", () -> status().getText().startsWith("初始化失败"));
        // A failed request shows - as its code.
        assertHas(press("密码登录", "网络测试"), "[internet.in] code=- 请求失败");
    }
}
