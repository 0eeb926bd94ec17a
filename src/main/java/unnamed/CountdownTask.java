/*
 * Runs as a timer task that counts a value shared by all instances from 11 down to 0 on the
 * listener's icon, then resets it and calls the listener's timeout handler.
 */
package unnamed;

import java.util.TimerTask;

public final class CountdownTask extends TimerTask
{
	private static byte countdown=0;
	private BaseGameCanvas listener;

	public CountdownTask(BaseGameCanvas listener)
	{
		this.listener=listener;
	}

	public static void resetCountdown()
	{
		countdown=11;
	}

	public final void run()
	{
		if(countdown>=0)
		{
			listener.setIconCount(countdown--);
		}
		else
		{
			resetCountdown();
			listener.handleTimeout();
		}
	}
	
}
