/*
 * Runs as a thread that, after an initial delay, puts its packet on the shared outbox and waits on
 * the shared inbox for a response array. Senders share the inbox: each looks only at the first
 * element and takes it if its type is 100 or its requestId matches this packet's id. Otherwise it
 * waits for another thread to remove that element. A matched response is passed to the game
 * element by element, and after retryDelay the packet is sent again, until cancel, the timeout or
 * a type-100 response stops the loop.
 */
package unnamed;

import com.calnomex.games.midp.Games;

import java.io.IOException;
import java.util.Vector;

/**
	Given a packet, an initial delay, a timeout and a retry delay, sends the packet,
	waits for the response carrying its id and passes it to the game,
	repeating until cancelled or timed out.
*/
public final class PacketSender extends Thread
{
	private Games game;
	private Packet packet;
	private long timeout;
	private long retryDelay;
	private long initialDelay;
	private Vector outbox;
	private Vector inbox;
	private boolean cancelled;
	private long startTime;

	public PacketSender(Games game, Packet p, long initialDelay, long timeout, long retryDelay, Vector outbox, Vector inbox)
	{
		this.game=game;
		packet=p;
		// Delays are given in seconds and stored in milliseconds, and a timeout of -1 never
		// expires.
		this.initialDelay=initialDelay *1000;
		if(timeout==-1)
		{
			this.timeout=-1;
		}
		else
		{
			this.timeout=timeout*1000;
		}
		this.retryDelay=retryDelay * 1000;
		this.outbox=outbox;
		this.inbox=inbox;
	}

	private void sleepInitial()
	{
		try
		{
			Thread.sleep(initialDelay);
		}
		catch(InterruptedException e)
		{
		}
	}

	private void sleepRetry()
	{
		try
		{
			Thread.sleep(retryDelay);
		}
		catch(InterruptedException e)
		{
		}
	}

	private void checkTimeout()
	{
		// For example, with a 30-second timeout, cancelled becomes true from startTime+30000
		// milliseconds onward.
		cancelled = (timeout==-1)?false:(startTime+timeout<=System.currentTimeMillis());
	}

	public final void run()
	{
		sleepInitial();
		PacketInput[] response;
		// The timeout clock starts only after the initial delay.
		startTime=System.currentTimeMillis();
		while(true)
		{
			response=null;
			synchronized(outbox)
			{
				outbox.addElement(packet);
				outbox.notifyAll();
			}
			while(true)
			{
				synchronized(inbox)
				{
					while(inbox.size()==0)
					{
						try
						{
							inbox.wait();
						}
						catch(InterruptedException e)
						{
						}
					}
					PacketInput[] p=(PacketInput[])inbox.firstElement();
					if(p[0].type == 100)
					{
						response=p;
						inbox.removeElement(response);
						// Because cancelled is now set, the dispatch below is skipped and the loop
						// ends.
						cancelled=true;
					}
					else if(p[0].requestId==packet.id)
					{
						response=p;
						inbox.removeElement(p);
					}
					else
					{
						//another sender's response: wait until it is taken
						try
						{
							inbox.wait();
						}
						catch(InterruptedException e)
						{
						}
					}
					if(response!=null)
					{
						// This wakes the other senders so they can look at the new first element.
						inbox.notifyAll();
					}
				}
				if(response!=null)
				{
					break;
				}
			}
			if(!cancelled)
			{
				// The timeout is checked before dispatch, so the last response reaches the game
				// with cancelled already true.
				checkTimeout();
				try
				{
					for(int i=0;i<response.length;++i)
					{
						game.dispatchMessage(response[i], this, cancelled);
					}
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
				if(!cancelled)
				{
					//wait before retrying
					sleepRetry();
				}
			}
			if(cancelled)
			{
				break;
			}
		}
	}

	public final void cancel()
	{
		this.cancelled=true;
	}
	
}
