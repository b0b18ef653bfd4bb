package com.zenlara.login;

import java.awt.Desktop;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.swing.JOptionPane;

/** The sale pages: the renew address for a card, and opening an address in the browser. */
final class SaleWebUtil {
    private SaleWebUtil() {
    }

    /** The address with the card id added, URL-encoded, as the query parameter "user". */
    static String renewUrlForUser(String url, String card) {
        return url + (url.contains("?") ? "&" : "?") + "user=" + URLEncoder.encode(card, StandardCharsets.UTF_8);
    }

    /** Opens the address in the desktop's browser; where the desktop can't, shows the address. */
    static void open(String url) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI.create(url));
                return;
            }
        } catch (Exception ignore) {
            // shown below
        }
        JOptionPane.showMessageDialog(null, url);
    }
}
