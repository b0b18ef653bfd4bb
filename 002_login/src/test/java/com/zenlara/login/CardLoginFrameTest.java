/*
 * Drives the card login window, and the ControlPanelDialog it opens, on the Swing event thread
 * against an in-process ZenlaraStandIn server. The server refuses card logins under these
 * settings, so most tests open the panel directly through openPanel. They then click its buttons
 * and read the reply text from its detail area. close disposes every window and stops the server
 * after each test.
 */
package com.zenlara.login;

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
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenlara.stubs.ZenlaraStandIn;

import java.awt.BorderLayout;
import java.awt.Window;
import java.util.Arrays;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The card login window and ControlPanelDialog against the stand-in, under a display. */
class CardLoginFrameTest {
    private ZenlaraStandIn server;
    private CardLoginFrame frame;

    /**
     * Runs after each test, so no window or server carries over to the next one.
     */
    @AfterEach
    void close() throws Exception {
        closeAll(server);
    }

    private void open(String settings) throws Exception {
        server = standIn(settings);
        frame = edt(() -> {
            CardLoginFrame f = new CardLoginFrame();
            f.setVisible(true);
            return f;
        });
    }

    /** The panel as a login opens it, with the login window as owner. */
    private ControlPanelDialog panel(String card) throws Exception {
        return edt(() -> {
            // The expiry is given as -, since no real login takes place.
            frame.openPanel(card, "-");
            // Picks the shown ControlPanelDialog from among the frame's owned windows.
            return (ControlPanelDialog) Arrays.stream(frame.getOwnedWindows())
                    .filter(w -> w instanceof ControlPanelDialog && w.isShowing()).findFirst().orElseThrow();
        });
    }

    /** Clicks a panel button and returns what its detail area shows. */
    private static String press(ControlPanelDialog panel, String button) throws Exception {
        // The detail area is the panel's first JTextArea, found depth first.
        JTextArea detail = find(panel, JTextArea.class, a -> true);
        edt(() -> {
            // Cleared first, so the wait below sees only this button's answer.
            detail.setText("");
            button(panel, JButton.class, button).doClick();
            return null;
        });
        waitFor(button, () -> !detail.getText().isEmpty());
        return detail.getText();
    }

    @Test
    void loginIsRefusedAndTheStatusLineShowsCodeAndMessage() throws Exception {
        open("");
        JLabel status = (JLabel) ((BorderLayout) frame.getContentPane().getLayout()).getLayoutComponent(BorderLayout.SOUTH);
        edt(() -> {
            // JPasswordField extends JTextField, so this filter is what singles out the card
            // field.
            find(frame, JTextField.class, f -> !(f instanceof JPasswordField)).setText("C-1");
            find(frame, JPasswordField.class, f -> true).setText("pw");
            button(frame, JButton.class, "\u767b\u5f55").doClick();
            return null;
        });
        waitFor("refusal", () -> status.getText().startsWith("code=403 "));
        // The refusal's text echoes the api and the card fields that were sent.
        assertHas(status.getText(), "api=login.ic", "card=C-1, pwd=pw");
        assertTrue(frame.isVisible());
        // A refused login keeps the window shown and opens no panel.
        assertEquals(0, frame.getOwnedWindows().length);
    }

    @Test
    void panelShowsTheCodeAndAnswerOfEveryCall() throws Exception {
        open("gg.in=N1\nv.in=2.0\nappcustom.in.mylogin=L1\nlogicb.in=0\n");
        ControlPanelDialog panel = panel("C-1");
        assertHas(press(panel, "\u5237\u65b0\u5230\u671f"), "[\u5237\u65b0\u5230\u671f] code=403\nlicence check refused");
        // After the refresh, a label of the panel names the getdate.ic api.
        assertTrue(edt(() -> find(panel, JLabel.class, l -> l.getText().contains("getdate.ic")) != null));
        for (String refused : new String[]{"\u767b\u5f55\u72b6\u6001", "\u5fc3\u8df3", "\u6fc0\u6d3b\u67e5\u8be2", "\u89e3\u9664\u7ed1\u5b9a"}) {
            assertHas(press(panel, refused), "[" + refused + "] code=403");
        }
        assertHas(press(panel, "\u516c\u544a"), "[\u516c\u544a] code=200\nN1");
        assertHas(press(panel, "\u7248\u672c"), "[\u7248\u672c] code=200\n2.0");
        assertHas(press(panel, "\u767b\u5f55\u914d\u7f6e"), "[\u767b\u5f55\u914d\u7f6e] code=200\nL1");
        assertHas(press(panel, "\u903b\u8f91B"), "[\u903b\u8f91B] code=200\n0");
        assertHas(press(panel, "\u670d\u52a1\u5668\u65f6\u95f4"), "[\u670d\u52a1\u5668\u65f6\u95f4] code=200\n20");
        // APIs left out of the settings answer 200 with no data, which the panel shows as its
        // fixed empty-data text.
        for (String unset : new String[]{"\u8f6f\u4ef6\u63cf\u8ff0", "\u9884\u8bbeURL", "Web\u5730\u5740", "\u8f6f\u4ef6\u914d\u7f6e", "VIP\u914d\u7f6e", "\u5168\u5c40\u914d\u7f6e", "\u903b\u8f91A"}) {
            assertHas(press(panel, unset), "[" + unset + "] code=200\n\uff08\u65e0 data \u6587\u672c\uff09");
        }
        edt(() -> {
            find(panel, JPasswordField.class, f -> true).setText("pw9");
            return null;
        });
        // The card comes from the panel's card and the password from its password field, while
        // info is sent as UserName.
        assertHas(press(panel, "\u5361\u4fe1\u606f\u793a\u4f8b"), "code=403", "card=C-1, pwd=pw9, info=UserName");
        // The bind request uses the same machine code that the card client builds.
        assertHas(press(panel, "\u7ed1\u5b9a\u672c\u673a"), "code=403", "key=" + CardZENLARAClient.machineCode() + ", card=C-1, pwd=pw9");
    }

    @Test
    void saleButtonsOpenTheirPagesAndTheRenewPageCarriesTheEncodedCard() throws Exception {
        open("");
        // The card holds a space and an &, which URLEncoder turns into + and %26 in the renew
        // address, as the expected A+B%26C shows.
        ControlPanelDialog panel = panel("A B&C");
        String[][] pages = {{"\u7eed\u8d39\u5145\u503c", "c=salecard_renew&a=index&daihao=YOUR_APP_CODE&user=A+B%26C"},
                {"\u8d2d\u4e70\u5145\u503c\u5361", "c=salecard_gencard&a=index&daihao=YOUR_APP_CODE"},
                {"\u8d2d\u4e70\u5e93\u5b58\u5361", "c=salecard_salecard&a=index&daihao=YOUR_APP_CODE"}};
        Predicate<Window> isMessage = w -> w instanceof JDialog && w.isShowing() && find(w, JOptionPane.class, p -> true) != null;
        for (String[] page : pages) {
            // The desktop here has no browser, so the address is shown in a (modal) message.
            SwingUtilities.invokeLater(() -> button(panel, JButton.class, page[0]).doClick());
            waitFor(page[0], () -> Arrays.stream(Window.getWindows()).anyMatch(isMessage));
            String shown = edt(() -> {
                Window message = Arrays.stream(Window.getWindows()).filter(isMessage).findFirst().orElseThrow();
                // The disposed dialog still holds its JOptionPane, so its message can be read
                // after dispose.
                message.dispose();
                return (String) find(message, JOptionPane.class, p -> true).getMessage();
            });
            // Only the end of the address is checked: the query, plus the encoded card for the
            // renew page.
            assertTrue(shown.endsWith(page[1]), shown);
        }
    }

    @Test
    void logoutClosesThePanelAndShowsTheLoginAgain() throws Exception {
        open("");
        ControlPanelDialog panel = panel("C-1");
        // Opening the panel hides the login window.
        assertFalse(frame.isVisible());
        edt(() -> {
            button(panel, JButton.class, "\u6ce8\u9500\u5e76\u8fd4\u56de\u767b\u5f55").doClick();
            return null;
        });
        // Logging out must dispose the panel and bring the login window back.
        waitFor("login window", () -> !panel.isDisplayable() && frame.isVisible());
    }

    @Test
    void aServerThatDoesNotAnswerShowsAnErrorInTheDetail() throws Exception {
        open("");
        // The address goes dead after the window opens, so the panel's request fails and run's
        // IOException reaches the detail area.
        deadServer();
        assertHas(press(panel("C-1"), "\u516c\u544a"), "IOException", "\u8bf7\u6c42\u5931\u8d25");
    }
}
