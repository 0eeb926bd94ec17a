package unnamed;

import com.calnomex.games.midp.Games;

public final class HumanMatch extends TimedMatch
{
	public HumanMatch(Games game, int myId, ConnectFourBoard model, int duration)
	{
		super(game, myId, model, duration);
	}

	public final void startPolling()
	{
		super.startPolling();
		//reset the selected position and repaint the whole view
		makeMove((byte)0,(byte)0,(byte)0,(byte)0,false);
	}

	public final void onTimeout()
	{
		byte[] move=moveBuffer;
		//on time out play the selected position kept in the move buffer
		if(model.getCurrentPlayer()==myId)
		{
			try
			{
				byte status=model.makeMove((byte)-1,(byte)-1,move[0],move[1]);
				switch(status)
				{
					case 1:
					case 3:
					case 4:
					case 5:
						surrender();
						break;
				}
				view.setStatusText(status,status!=2);
			}
			catch(InvalidMoveException e2)
			{
			}
		}
	}

}
