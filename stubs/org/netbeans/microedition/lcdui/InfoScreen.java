/*
 * Part of the stand-in for the NetBeans MIDP components' SplashScreen and WaitScreen, which the
 * MIDlet bundles and no registry serves: a Canvas that shows its title, image, text and ticker
 * (full-screen mode hides the system's), and sends its commands to its listener on the display's event thread.
 */
package org.netbeans.microedition.lcdui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Ticker;

abstract class InfoScreen extends Canvas {
    private Display display;
    private CommandListener listener;
    private Image image;
    private String text;

    InfoScreen(Display display) {
        this.display = display;
    }

    public void setCommandListener(CommandListener listener) {
        super.setCommandListener(listener);
        this.listener = listener;
    }

    public void setImage(Image image) {
        this.image = image;
        repaint();
    }

    public void setText(String text) {
        this.text = text;
        repaint();
    }

    void send(final Command command) {
        display.callSerially(new Runnable() {
            public void run() {
                listener.commandAction(command, InfoScreen.this);
            }
        });
    }

    protected void paint(Graphics g) {
        int width = getWidth();
        int y = 4;
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, getHeight());
        g.setColor(0x000000);
        Font font = g.getFont();
        String[] lines = {getTitle(), text};
        for (int i = 0; i < lines.length; i++) {
            if (lines[i] != null) {
                g.drawString(lines[i], width / 2, y, Graphics.TOP | Graphics.HCENTER);
                y += font.getHeight() + 4;
            }
            if (i == 0 && image != null) {
                g.drawImage(image, width / 2, y, Graphics.TOP | Graphics.HCENTER);
                y += image.getHeight() + 4;
            }
        }
        Ticker ticker = getTicker();
        if (ticker != null) {
            g.drawString(ticker.getString(), width / 2, getHeight() - 4, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }
}
