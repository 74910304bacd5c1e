/*
 * Shows the time elapsed since start() as mm:ss in a digital-style font, updated by a one-second
 * Swing timer. stop() halts the updates and leaves the last value on screen.
 */
package com.quabelix.dictaphone;

import com.quabelix.io.LogManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.InputStream;

import javax.swing.JLabel;
import javax.swing.Timer;

final class ElapsedTimeLabel extends JLabel {

	private Timer timer;
	/**
	 * Holds -1 while stopped. start() sets it before the timer runs, so each tick measures from
	 * it.
	 */
	private long startTime = -1;

	ElapsedTimeLabel() {
		setOpaque(false);
		setBackground(Color.BLACK);
		setFont(loadFont());
		setForeground(Color.GRAY);
		timer = new Timer(1000, event -> {
			long now = System.currentTimeMillis();
			long deltaSec = (now - startTime) / 1000;
			long min = deltaSec / 60;
			long sec = deltaSec % 60;
			// 125 seconds gives min 2 and sec 5, shown as "02:05"; minutes are not capped at two
			// digits.
			setText((min < 10 ? "0" : "") + min + ":" + (sec < 10 ? "0" : "") + sec);
		});
		setText(" 00:00");
	}

	final void start() {
		startTime = System.currentTimeMillis();
		timer.start();
	}

	final void stop() {
		timer.stop();
		startTime = -1;
	}

	private Font loadFont() {
		// The font is read from the class's package resources. Any failure is logged, and a bold
		// 20-point monospaced font is used instead.
		try (InputStream is = getClass().getResourceAsStream("resources/Technology Bold.ttf")) {
			return Font.createFont(Font.TRUETYPE_FONT, is).deriveFont(28f);
		} catch (Exception e) {
			LogManager.logError(e);
			return new Font("Monospaced", Font.BOLD, 20);
		}
	}

	@Override
	public final void paintComponent(Graphics g) {
		Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		super.paintComponent(g);
	}

}
