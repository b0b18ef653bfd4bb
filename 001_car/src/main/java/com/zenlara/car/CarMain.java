/*
 * Creates and shows CarMainFrame on the Swing event thread.
 */
package com.zenlara.car;

import javax.swing.SwingUtilities;

/** Starts the account demo. */
public final class CarMain {
    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> new CarMainFrame().setVisible(true));
    }
}
