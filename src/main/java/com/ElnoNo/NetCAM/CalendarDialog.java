/*
 * Shows a modal AWT dialog where the user picks a date from a month grid and an hour, minute and
 * second from three choices, and hands the result back to a CameraController. chooseTime builds
 * the dialog from the controller's time stamp in microseconds, blocks in show() until an action or
 * window event hides it, then reads selectedTime. All controls edit one shared Calendar and call
 * refresh to redraw the grid. A selectedTime of -1 marks a cancel.
 */
package com.ElnoNo.NetCAM;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Calendar;
import java.util.Date;

/**
 * Dialog to choose a time stamp using a calendar.
 */
public final class CalendarDialog extends Dialog
	implements ActionListener, ItemListener, WindowListener
{
	/**
	 * Chosen time in microseconds since 1970, read by chooseTime once the dialog is hidden; -1
	 * after cancel or window close.
	 */
	private long selectedTime = -1;
	/**
	 * Working date and time edited by every control; refresh draws the grid from it and the OK
	 * button converts it into selectedTime.
	 */
	private Calendar calendar = null;
	private Label dateLabel = null;
	private Button dayButtons[] = null;
	private Panel contentPanel = null;
	private Choice hoursChoice = null;
	private Choice minutesChoice = null;
	private Choice secondsChoice = null;

	//
	// CalendarDialog
	//

	private CalendarDialog(Frame parent, long selectedTime)
	{
		super(parent, "VideoMON", true);
		setBackground(UiFactory.backgroundColor);
		calendar = Calendar.getInstance();
		this.selectedTime = selectedTime;
		// Time stamps are microseconds, so dividing by 1000 gives the milliseconds Date expects; a
		// zero or negative stamp leaves the calendar at the current time.
		if (selectedTime > 0)
			calendar.setTime(new Date(selectedTime / 1000));
		// Zeroed so that the returned time is a whole second.
		calendar.set(Calendar.MILLISECOND, 0);
		// Placeholder text; the refresh call at the end of the constructor replaces it with the
		// real month and year.
		dateLabel = new Label(UiFactory.monthNames[0] + " 1970", Label.CENTER);
		dateLabel.setBackground(UiFactory.backgroundColor);
		dateLabel.setFont(new Font("Default", Font.BOLD, 14));
		Panel weekPanel = new Panel(new GridLayout(1, 7));
		weekPanel.setBackground(UiFactory.backgroundColor);
		for (int i = 0; i < 7; i++)
		{
			Label label = new Label(UiFactory.weekDayNames[i], Label.CENTER);
			label.setBackground(UiFactory.backgroundColor);
			label.setFont(UiFactory.labelFont);
			weekPanel.add(label);
		}
		Panel topPanel = new Panel(new BorderLayout());
		topPanel.setBackground(UiFactory.backgroundColor);
		topPanel.add(dateLabel, BorderLayout.NORTH);
		topPanel.add(weekPanel, BorderLayout.SOUTH);
		Panel daysPanel = new Panel(new GridLayout(5, 7));
		daysPanel.setBackground(UiFactory.backgroundColor);
		// Five rows of seven cells; a month that needs a sixth row has its last days wrapped into
		// the first cells by refresh. Every cell shares the action command "day" and is told apart
		// by its label.
		dayButtons = new Button[35];
		for (int i = 0; i < 35; i++)
		{
			dayButtons[i] = createButton(String.valueOf(i), "day");
			daysPanel.add(dayButtons[i]);
		}
		Panel commandsPanel = new Panel(new FlowLayout());
		commandsPanel.setBackground(UiFactory.backgroundColor);
		commandsPanel.add(createButton("<<", null));
		commandsPanel.add(createButton("<", null));
		commandsPanel.add(createButton(">", null));
		commandsPanel.add(createButton(">>", null));
		Panel hoursPanel = new Panel(new GridLayout(2, 3));
		hoursPanel.setBackground(UiFactory.backgroundColor);
		Label label = new Label("Horas", Label.CENTER);
		label.setBackground(UiFactory.backgroundColor);
		label.setFont(UiFactory.labelFont);
		hoursPanel.add(label);
		label = new Label("Minutos", Label.CENTER);
		label.setBackground(UiFactory.backgroundColor);
		label.setFont(UiFactory.labelFont);
		hoursPanel.add(label);
		label = new Label("Segundos", Label.CENTER);
		label.setBackground(UiFactory.backgroundColor);
		label.setFont(UiFactory.labelFont);
		hoursPanel.add(label);
		// Each choice lists 0 to n-1, so its selected index equals the field value, and it starts
		// at the calendar's current value.
		hoursPanel.add(hoursChoice = createChoice(
			"hours", 24, calendar.get(Calendar.HOUR_OF_DAY)));
		hoursPanel.add(minutesChoice = createChoice(
			"minutes", 60, calendar.get(Calendar.MINUTE)));
		hoursPanel.add(secondsChoice = createChoice(
			"seconds", 60, calendar.get(Calendar.SECOND)));
		Panel okPanel = new Panel(new FlowLayout());
		okPanel.setBackground(UiFactory.backgroundColor);
		okPanel.add(createButton("ok", "ok"));
		okPanel.add(createButton("cancelar", "cancel"));
		Panel timePanel = new Panel(new BorderLayout());
		timePanel.setBackground(UiFactory.backgroundColor);
		timePanel.add(commandsPanel, BorderLayout.NORTH);
		timePanel.add(hoursPanel, BorderLayout.CENTER);
		timePanel.add(okPanel, BorderLayout.SOUTH);
		contentPanel = new Panel(new BorderLayout());
		contentPanel.setBackground(UiFactory.backgroundColor);
		contentPanel.add(topPanel, BorderLayout.NORTH);
		contentPanel.add(daysPanel, BorderLayout.CENTER);
		contentPanel.add(timePanel, BorderLayout.SOUTH);
		add(contentPanel);
		pack();
		Dimension dim = getSize();
		Rectangle rect = parent.getBounds();
		// Centers the dialog on the parent, e.g. parent x 100 and width 800 with dialog width 300
		// gives x 350; negative results are clamped to 0.
		int x = rect.x + ((rect.width - dim.width) / 2);
		int y = rect.y + ((rect.height - dim.height) / 2);
		if (x < 0)
			x = 0;
		if (y < 0)
			y = 0;
		setLocation(x, y);
		addWindowListener(this);
		refresh();
	}

	/**
	 * Opens the calendar dialog to choose the time for the controller's
	 * stream.
	 * @param ctrl Controller whose time will be chosen.
	 */
	public static void chooseTime(CameraController ctrl)
	{
		// In realtime mode the pending seek time is used, otherwise the time stamp of the frame
		// currently shown.
		long timeStamp = ctrl.realtimeMode ? ctrl.seekTimestamp :
			ctrl.currentStream.getCurrentFrame().timestamp;
		CalendarDialog dlg = new CalendarDialog(UiFactory.frameOf(ctrl), timeStamp);
		// The dialog is modal, so show blocks until a handler calls hide.
		dlg.show();
		dlg.dispose();
		// A non-negative value means OK was pressed; cancel and window close leave -1, so the
		// controller is left unchanged.
		if ((timeStamp = dlg.selectedTime) >= 0)
		{
			ctrl.seekTimestamp = timeStamp;
			ctrl.postCommand(10);
		}
	}

	/**
	 * Creates a button, sets colors, fonts and action listener.
	 */
	private Button createButton(String title, String command)
	{
		Button btn = new Button(title);
		btn.setBackground(UiFactory.backgroundColor);
		btn.setFont(UiFactory.controlFont);
		// Without an explicit command the title is used, which is how actionPerformed tells the
		// four navigation buttons apart.
		btn.setActionCommand(command != null ? command : title);
		btn.addActionListener(this);
		return btn;
	}

	/**
	 * Creates a choice.
	 */
	private Choice createChoice(String name, int nItems, int selectedIndex)
	{
		Choice ch = new Choice();
		ch.setBackground(Color.white);
		ch.setFont(UiFactory.controlFont);
		ch.setName(name);
		for (int i = 0; i < nItems; i++)
			ch.add(String.valueOf(i));
		ch.select(selectedIndex);
		ch.addItemListener(this);
		return ch;
	}

	/**
	 * Refreshes the display.
	 */
	private void refresh()
	{
		// Hidden while the labels and colors change, and shown again at the end.
		contentPanel.setVisible(false);
		calendar.set(Calendar.MILLISECOND, 0);
		dateLabel.setText(UiFactory.monthNames[calendar.get(Calendar.MONTH)] + " " +
			calendar.get(Calendar.YEAR));
		Calendar calCopy;
		int curDay = calendar.get(Calendar.DAY_OF_MONTH);
		(calCopy = (Calendar)calendar.clone()).set(Calendar.DAY_OF_MONTH, 1);
		// Cell of the first day: DAY_OF_WEEK starts at 1 for Sunday, so a month beginning on
		// Tuesday starts at cell 2.
		int j = calCopy.get(Calendar.DAY_OF_WEEK) - 1;
		int day;
		for (int i = j; i < dayButtons.length;i++)
		{
			dayButtons[i].setLabel(String.valueOf(day = calCopy.get(Calendar.DAY_OF_MONTH)));
			if (day == curDay)
				dayButtons[i].setBackground(Color.green);
			else
				dayButtons[i].setBackground(UiFactory.backgroundColor);
			// roll wraps within the month without changing the month, so getting back to day 1
			// means the last day was just drawn, and the remaining cells are blanked.
			calCopy.roll(Calendar.DAY_OF_MONTH, true);
			if (calCopy.get(Calendar.DAY_OF_MONTH) == 1)
			{
				for (i++; i < dayButtons.length; i++)
				{
					dayButtons[i].setLabel("");
					dayButtons[i].setBackground(UiFactory.backgroundColor);
				}
				break;
			}
		}
		// Days that did not fit at the end wrap around to the first cells.
		for (int i = 0; i < j; i++)
		{
			// If the first loop ran out of cells, calCopy holds the next undrawn day, which is
			// above 25; otherwise it is back at 1 and every leading cell stays blank. Example: a
			// 31-day month starting on Saturday puts days 1 to 29 in cells 6 to 34, then 30 and 31
			// in cells 0 and 1, and leaves cells 2 to 5 empty.
			if ((day = calCopy.get(Calendar.DAY_OF_MONTH)) > 25)
			{
				dayButtons[i].setLabel(String.valueOf(day));
				if (day == curDay)
					dayButtons[i].setBackground(Color.green);
				else
					dayButtons[i].setBackground(UiFactory.backgroundColor);
				calCopy.roll(Calendar.DAY_OF_MONTH, true);
			}
			else
			{
				dayButtons[i].setLabel("");
				dayButtons[i].setBackground(UiFactory.backgroundColor);
			}
		}
		contentPanel.setVisible(true);
	}

	//
	// ActionListener
	//

	/**
	 * Handles actions.
	 */
	public final void actionPerformed(ActionEvent ae)
	{
		String labelStr;
		String command = ae.getActionCommand();
		if (command.equals("day"))
		{
			Button btn = (Button)ae.getSource();
			// Empty cells stand for no day, so pressing one only beeps.
			if ((labelStr = btn.getLabel()).length() <= 0)
			{
				Toolkit.getDefaultToolkit().beep();
				return;
			}
			calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(labelStr));
		}
		else if (command.equals("ok"))
		{
			// Milliseconds times 1000 gives the microseconds chooseTime expects; hide ends the
			// modal show.
			selectedTime = calendar.getTime().getTime() * 1000;
			hide();
			// Do not refresh.
			return;
		}
		else if (command.equals("cancel"))
		{
			selectedTime = -1;
			hide();
			// Do not refresh.
			return;
		}
		else if (command.equals("<<") || command.equals("<") ||
			command.equals(">") || command.equals(">>"))
		{
			command = ae.getActionCommand();
			// roll changes only the named field, so "<" from January goes to December of the same
			// year, and the year buttons never alter the month.
			if (command.equals("<<"))
				calendar.roll(Calendar.YEAR, false);
			else if (command.equals("<"))
				calendar.roll(Calendar.MONTH, false);
			else if (command.equals(">"))
				calendar.roll(Calendar.MONTH, true);
			else if (command.equals(">>"))
				calendar.roll(Calendar.YEAR, true);
		}
		else
			return;
		refresh();
	}
	
	//
	// ItemListener
	//

	/**
	 * Handles change on the Choice controls.
	 */
	public final void itemStateChanged(ItemEvent ie)
	{
		Object source = ie.getSource();
		// Each choice writes only its own calendar field; events from any other source are
		// ignored.
		if (source == hoursChoice)
		{
			calendar.set(Calendar.HOUR_OF_DAY, hoursChoice.getSelectedIndex());
			refresh();
			return;
		}
		if (source == minutesChoice)
		{
			calendar.set(Calendar.MINUTE, minutesChoice.getSelectedIndex());
			refresh();
			return;
		}
		if (source == secondsChoice)
		{
			calendar.set(Calendar.SECOND, secondsChoice.getSelectedIndex());
			refresh();
			return;
		}
	}

	//
	// WindowListener
	//

	public final void windowActivated(WindowEvent we)
	{
	}

	public final void windowClosed(WindowEvent we)
	{
	}

	public final void windowClosing(WindowEvent we)
	{
		// Closing the window counts as a cancel, so chooseTime makes no change.
		selectedTime = -1;
		hide();
	}

	public final void windowDeactivated(WindowEvent we)
	{
	}

	public final void windowDeiconified(WindowEvent we)
	{
	}

	public final void windowIconified(WindowEvent we)
	{
	}

	public final void windowOpened(WindowEvent we)
	{
	}
}
