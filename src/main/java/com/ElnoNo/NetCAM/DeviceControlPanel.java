/*
 * Hosts one stretched ImageButton for a device and runs a worker loop on its own thread, started
 * by startThread. Clicks reach trigger through actionPerformed. Each pass of run reads state and
 * then either refreshes the button from a query command when idle, or, when a toggle is pending,
 * checks promptLogin, asks for confirmation, sends a set command and clears the trigger. Shared
 * fields are guarded by this object's monitor, and the pause between passes is a wait on that
 * monitor, so trigger, stopThread, setDelaySeconds, pause and mouseEntered cut it short.
 */
package com.ElnoNo.NetCAM;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * Polls the device state on a background thread and toggles it on click after confirmation. state
 * is 0 idle, 1 toggle requested, 2 stop; stopThread sets 2.
 */
public final class DeviceControlPanel extends BasePanel
	implements ActionListener, MouseListener, Runnable
{
	private Thread thread = null;
	private NetCamClient monitor = null;
	private int state = 0;
	private int deviceType = -1;
	private long delayMs = -1;
	/**
	 * Set when a confirmed set command turned the device from off to on; while it is set,
	 * declining the next confirmation leaves the session alone instead of calling resetPending.
	 */
	private boolean awaitingConfirm = false;
	private CameraConfig config = null;
	private boolean active = false;
	private ImageButton deviceSwitch = null;
	private boolean suspended = false;
	
	/**
	 * The notify wakes the worker from its delay, so it reaches waitWhilePaused and blocks on this
	 * pass rather than after a full delay.
	 */
	public final synchronized void pause ()
	{
		this.suspended = true;
		this.notify ();
	}
	
	private synchronized void resume ()
	{
		this.suspended = false;
		this.notify ();
	}
	
	/**
	 * An interrupt ends the wait even while still suspended, letting the loop run one more pass.
	 */
	private synchronized void waitWhilePaused ()
	{
		try
		{
			while (this.suspended)
				this.wait ();
		}
		catch (InterruptedException ie)
		{
		}
	}
	
	public DeviceControlPanel (CameraConfig config, int deviceType,
				int delaySec, int x, int y, int width, int height)
	{
		super ((byte) 0);
		// Calls the superclass version directly, because this class's setBounds override resizes
		// deviceSwitch, which is still null at this point.
		super.setBounds (x, y, width, height);
		this.config = config != null ? config : new CameraConfig ();
		// Values outside 1 to 4, including the 0 that deviceTypeOf gives for unknown names, fall
		// back to 1.
		this.deviceType =
			deviceType > 0 && deviceType <= 4 ? deviceType : 1;
		
		this.setDelaySeconds (delaySec);
		this.monitor = new NetCamClient (this, this.config);
		
		// Add device controls
		ImageSet is = UiFactory.imageSet;
		String descr;
		
		switch (this.deviceType)
		{
			case 1:
				descr = "luz";
				break;
			case 2:
				descr = "fuma\u00e7a";
				break;
			case 3:
				descr = "porta";
				break;
			case 4:
				descr = "som";
				break;
			default:
				descr = "?";
		}
		
		// Only the first two of the device's four images are used, each passed twice; the row
		// index is deviceType, matching how ImageSet fills deviceButtons.
		ImageButton ib =
			new ImageButton (
				descr,
				is.deviceButtons[this.deviceType][0],
				is.deviceButtons[this.deviceType][1],
				is.deviceButtons[this.deviceType][0],
				is.deviceButtons[this.deviceType][1],
				is.unknownImage);
		
		ib.setStretched ();
		ib.setToggled (this.active);
		ib.setBounds (0, 0, width, height);
		ib.addActionListener (this);
		ib.addMouseListener (this);
		this.deviceSwitch = ib;
		
		this.add (this.deviceSwitch);
	}
	
	private synchronized int getState ()
	{
		return this.state;
	}
	
	/**
	 * Only an idle panel moves to 1, so clicks during a pending toggle or after stopThread change
	 * nothing; notifyAll wakes the worker so the click is handled without waiting out the delay.
	 */
	private synchronized void trigger ()
	{
		if (this.state == 0)
			this.state = 1;						
		
		this.notifyAll ();
	}
	
	/**
	 * The loop ends when it next reads the state; a paused thread reads it once startThread lifts
	 * the pause.
	 */
	public final synchronized void stopThread ()
	{
		this.state = 2;
		this.notifyAll ();
	}
	
	private synchronized void clearTrigger ()
	{
		this.state = 0;
		this.notifyAll ();
	}
	
	private synchronized void setDelaySeconds (int sec)
	{
		// Multiplies as long, so large second counts cannot overflow int.
		this.delayMs = sec * 1000L;
		this.notifyAll ();
	}
	
	private synchronized long getDelay ()
	{
		return this.delayMs;
	}
	
	/**
	 * The wait releases the monitor so clicks and stop requests can get in; a delay of 0 waits
	 * until some notify, since wait (0) has no timeout.
	 */
	private synchronized void sleepFor (long ms)
	{
		try
		{
			this.wait (ms);
		}
		catch (InterruptedException e)
		{
		}
	}
	
	/**
	 * A reply of 1 from requestCommand counts as success and token.boolValue gives on or off; any
	 * other reply disables the button and leaves active unchanged, so the return value is then the
	 * last known state.
	 */
	private boolean syncState ()
	{
		// 1 = on, 0 = off, -1 = request failed
		int result =
			this.monitor.requestCommand (
				UiFactory.buildQueryCommand (this.config.processor, this.config.camera)) == 1
			? (this.monitor.token.boolValue ? 1 : 0)
			: -1;
		
		if (result == -1)
		{
			this.deviceSwitch.setDisabled ();
		}
		else
		{
			this.active = result == 1;
			this.deviceSwitch.setToggled (this.active);
		}
		
		return this.active;
	}
	
	/**
	 * Drops any pending confirmation, logs in again with the configured user and password, and
	 * re-reads the device state.
	 */
	private void resetPending ()
	{
		this.awaitingConfirm = false;
		this.monitor.authenticate (this.config.user, this.config.password);
		this.syncState ();
	}
	
	public final void run ()
	{
		this.monitor.login ();
		
		for (;;)
		{
			int state = this.getState ();
			
			if (state == 2)
				break;
			
			this.waitWhilePaused ();
			
			if (state == 0)
			{
				this.syncState ();
			}
			else
			{
				String msg =
					"Deseja realmente " +
					(this.active ? "desativar" : "ativar") + " o alarme?";
				
				// The confirmation only appears when promptLogin returns 4 or more; a lower result
				// just resets the session and refreshes the button.
				if (this.monitor.promptLogin () >= 4)
				{
					ConfirmDialog cd = new ConfirmDialog (
						UiFactory.frameOf (this), "VideoMON", msg);
					
					cd.show ();
					
					if (cd.getConfirmed ())
					{
						boolean wasActive = this.active;
						boolean active = !this.active;
						
						int result =
							this.monitor.requestCommand (
								UiFactory.buildSetCommand (this.config.processor,
														this.config.camera, active)) == 1
							? (this.monitor.token.boolValue ? 1 : 0)
							: -1;
						
						if (result == -1)
						{
							this.deviceSwitch.setDisabled ();
						}
						else
						{
							this.active = result == 1;
							this.deviceSwitch.setToggled (this.active);
						}
						
						// Example: off to on with a good reply keeps the session and sets
						// awaitingConfirm; on to off, or a failed reply, goes through
						// resetPending.
						if (!wasActive && this.active)
							this.awaitingConfirm = true;
						else
							this.resetPending ();
					}
					else if (!this.awaitingConfirm)
					{
						this.resetPending ();
					}
				}
				else
				{
					this.resetPending ();
				}
				
				// Returns state to 0 after every handled toggle, whatever the outcome, so the next
				// click is accepted.
				this.clearTrigger ();
			}
			
			this.sleepFor (this.getDelay ());
		}
		
		// Reached only after state 2 is read.
		this.monitor.disconnect ();
	}
	
	public final void actionPerformed (ActionEvent e)
	{
		this.trigger ();
	}
	
	public final void setBounds (int x, int y, int width, int height)
	{
		super.setBounds (x, y, width, height);
		this.deviceSwitch.setBounds (0, 0, width, height);
	}
	
	/**
	 * The comparison ignores case; null or any other string gives 0.
	 */
	public static final int deviceTypeOf (String s)
	{
		int type;
		if (s != null)
			type =
				s.toLowerCase ().equals ("light") ? 1 :
				s.toLowerCase ().equals ("smoke") ? 2 :
				s.toLowerCase ().equals ("door")	? 3 :
				s.toLowerCase ().equals ("sound") ? 4 : 0;
		else
			type = 0;
		return type;
	}
	
	/**
	 * The first call creates and starts the worker; later calls lift the pause instead, so the
	 * same thread is always returned and never started twice.
	 */
	public final Thread startThread ()
	{
		if (this.thread == null)
		{
			this.thread = new Thread (this);
			this.thread.start ();
		}
		else
			this.resume ();
		
		return this.thread;
	}
	
	public final void mouseClicked (MouseEvent e)
	{
	}
	
	public final void mousePressed (MouseEvent e)
	{
	}
	
	public final void mouseReleased (MouseEvent e)
	{
	}
	
	public final void mouseEntered (MouseEvent e)
	{
		// Wakes the worker's delay so the button refreshes as soon as the pointer enters.
		synchronized (this)
		{
			this.notifyAll ();
		}
	}
	
	public final void mouseExited (MouseEvent e)
	{
	}
}
