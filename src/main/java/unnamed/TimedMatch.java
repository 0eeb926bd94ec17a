/*
 * Adds a turn timer to GameController. While it is this player's turn, a Timer runs CountdownTask,
 * which counts down on the view and then calls its timeout handling. Subclasses define onTimeout.
 * The two player ids are 127 and 1. moveBuffer keeps the last selected cell for onTimeout, and a
 * received PlayMessage that does not end the game passes the turn and restarts the timer.
 */
package unnamed;

import com.calnomex.games.midp.Games;

import java.util.Timer;

public abstract class TimedMatch extends GameController
{
	private Timer timer;
	private int period;
	public byte[] moveBuffer=new byte[2];
	public int myId;
	private int opponentId;

	public TimedMatch(Games game, int myId, ConnectFourBoard model, int duration)
	{
		super(game, model);
		this.myId=myId;
		this.opponentId=(myId == 127) ? 1 : 127;
		period=duration;
	}

	public void startPolling()
	{
		super.startPolling();
		if(model.getCurrentPlayer()==myId)
		{
			timer=new Timer();
			CountdownTask.resetCountdown();
			// The first tick comes after one second, and then the period is split into 11 ticks;
			// for example, 30 seconds gives 2727 milliseconds per tick.
			timer.scheduleAtFixedRate(new CountdownTask(view),1000,(period*1000)/11);
		}
	}

	public final void release()
	{
		if(timer!=null)
		{
			timer.cancel();
		}
		super.release();
	}

	public abstract void onTimeout();

	//is asignation necesary? in j2me?
	public final void makeMove(byte fromRow, byte fromCol, byte toRow, byte toCol, boolean oponentMoved)
	{
		// Only the selected cell is stored, and HumanMatch plays it when time runs out.
		moveBuffer[0]=fromRow;
		moveBuffer[1]=fromCol;
		if(oponentMoved)
		{
			view.repaintSpan(fromRow, fromCol, toRow, toCol);
		}
		else
		{
			view.repaintAll();
		}
	}

	public final void surrender()
	{
		model.setCurrentPlayer(opponentId);
		timer.cancel();
		view.hideStatusIcons();
		game.sendTransferableToOponent(model.getHistory());
	}

	public final void passTurn()
	{
		CountdownTask.resetCountdown();
		model.setCurrentPlayer(myId);
		view.refreshLater();
		if(timer!=null)
		{
			timer.cancel();
		}
		timer=new Timer();
		// Here the timer starts at once and uses a tenth of the period; for example, 30 seconds
		// gives 3000 milliseconds per tick.
		timer.scheduleAtFixedRate(new CountdownTask(view),0,(period*1000)/10);
	}

	public final boolean isMyTurn()
	{
		if(myId==model.getCurrentPlayer())
		{
			return true;
		}
		return false;
	}

	public final void giveUp(boolean showOptionList)
	{
		if(timer!=null)
		{
			timer.cancel();
		}
		super.giveUp(showOptionList);
	}

	public final void showStatus(String status)
	{
		if(timer!=null)
		{
			timer.cancel();
		}
		super.showStatus(status);
	}

	public final byte processPacket(Transferable load)
	{
		byte status=super.processPacket(load);
		if(!(load instanceof PlayMessage))
		{
			return status;
		}
		view.statusIconsShown=true;
		// Statuses 3, 4, 5 and 6 do not pass the turn or restart the timer.
		if(status!=3 &&
		status!=4 &&
		status!=5 &&
		status!=6)
		{
			passTurn();
		}
		return status;
	}

	public final Object[] getMenuExtras()
	{
		return super.getMenuExtras();
	}

}
