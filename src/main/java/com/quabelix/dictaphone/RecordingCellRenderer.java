/*
 * Draws each recording File in a Swing list as a panel with the file name in large type on top,
 * and below it the modification date on the left and the duration on the right. One panel and its
 * three labels are built once and refilled on every call, so the returned component holds only the
 * latest cell's data. The default renderer still runs so that its selection colours and focus
 * border can be copied onto the panel.
 */
package com.quabelix.dictaphone;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

final class RecordingCellRenderer extends DefaultListCellRenderer {

	private JPanel panel;
	private JLabel nameLabel;
	private JLabel dateLabel;
	private JLabel durationLabel;
	/**
	 * Supplies the audio format whose sample rate turns a file size into seconds.
	 */
	private Dictaphone audioRecorder;

	RecordingCellRenderer(Dictaphone audioRecorder) {
		this.audioRecorder = audioRecorder;
		panel = new JPanel(new BorderLayout());
		nameLabel = createLabel();
		nameLabel.setFont(nameLabel.getFont().deriveFont(20f));
		dateLabel = createLabel();
		dateLabel.setFont(dateLabel.getFont().deriveFont(Font.ITALIC));
		durationLabel = createLabel();
		durationLabel.setForeground(Color.RED);
		panel.add(nameLabel, BorderLayout.CENTER);
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
		p.add(dateLabel);
		p.add(Box.createHorizontalGlue());
		p.add(durationLabel);
		panel.add(p, BorderLayout.SOUTH);
	}

	private JLabel createLabel() {
		// The labels are transparent with antialiased text, so the panel's selection background
		// shows through them.
		JLabel label = new JLabel() {
			@Override
			public final void paintComponent(Graphics g) {
				Graphics2D g2d = (Graphics2D) g;
				g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
						RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				g2d.setRenderingHint(RenderingHints.KEY_RENDERING,
						RenderingHints.VALUE_RENDER_QUALITY);
				super.paintComponent(g);
			}
		};
		label.setOpaque(false);
		return label;
	}

	@Override
	public final Component getListCellRendererComponent(final JList list, final Object value,
			final int index, final boolean isSelected, final boolean cellHasFocus) {
		// Called only for the background and border it computes for this cell's state; the label
		// it returns is never shown.
		JLabel result = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected,
				cellHasFocus);
		// Every list element must be a File, or this cast throws ClassCastException.
		File f = (File) value;
		String filename = f.getName();
		// The check ignores case and then drops the four extension characters, so "Memo.WAV"
		// becomes "Memo".
		if (filename.toLowerCase().endsWith(".wav")) {
			filename = filename.substring(0, filename.length() - 4);
		}
		long fileLength = f.length();
		// Whole seconds are the byte length divided by the sample rate, truncated; for example,
		// 441000 bytes at 44100 Hz gives 10.
		int recordLength = (int) (fileLength / audioRecorder.getFormat().getSampleRate());
		long lastModified = f.lastModified();
		nameLabel.setText(filename);
		nameLabel.setToolTipText(f.getAbsolutePath());
		String prefix = "";
		DateFormat timeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT,
				DateFormat.SHORT);
		Calendar recordCal = Calendar.getInstance();
		recordCal.setTimeInMillis(lastModified);
		Calendar todayCal = Calendar.getInstance();
		long now = System.currentTimeMillis();
		todayCal.setTimeInMillis(now);
		long recordTime = now - lastModified;
		// Only files less than three days old get a relative label. A day equal to today,
		// one day back or two days back switches to a time-only format, for example "Yesterday,
		// 9:15 PM". Any other file keeps the short date and time.
		if (recordTime < 3 * 24 * 3600 * 1000L) { // 3 days
			int todayDay = todayCal.get(Calendar.DAY_OF_YEAR);
			// A file from last year counts its day back from this year's first day.
			int recordDay = recordCal.get(Calendar.DAY_OF_YEAR) - (recordCal.get(Calendar.YEAR) < todayCal.get(Calendar.YEAR)
					? recordCal.getActualMaximum(Calendar.DAY_OF_YEAR) : 0);
			if (todayDay == recordDay) {
				prefix = "Today, ";
				timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
			} else if (todayDay - 1 == recordDay) {
				prefix = "Yesterday, ";
				timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
			} else if (todayDay - 2 == recordDay) {
				prefix = "2 days ago, ";
				timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
			}
		}
		dateLabel.setText(prefix + timeFormat.format(new Date(lastModified)));
		durationLabel.setText(
				recordLength < 60 ? recordLength + " s" : recordLength / 60 + " mn " + recordLength % 60 + " s");
		panel.setBackground(result.getBackground());
		panel.setBorder(result.getBorder());
		return panel;
	}

}
