package unnamed;

/**
	connect four model
*/
public final class ConnectFourBoard
{
	private int currentPlayer;
	private byte[][] board;
	private byte winLength;
	private PlayMessage history;
	private byte rows;
	private byte columns;
	public boolean computeResult=true;
	public byte[][] lastMove=new byte[1][2];

	public ConnectFourBoard()
	{
		// Cells hold 0 for empty, or 1 or 127 for the players. Player 127 moves first.
		currentPlayer=127;
		winLength=0;
		rows=0;
		columns=0;
		history=new PlayMessage();
		winLength=4;
		rows=6;
		columns=7;
		board= new byte[rows][columns];
	}

	/**
		@return 1 if the move has no result, 3 if the moving player wins, 4 if the other player wins,
		5 on a draw, 2 if the column is full
	*/
	public final byte makeMove(byte fromRow, byte fromCol, byte toRow, byte toCol) throws InvalidMoveException
	{
		// A move is accepted only at row 0. The landing row is found by placeInColumn.
		if(isValidPosition(toRow, toCol))
		{
			if(isColumnOpen(toCol))
			{
				byte moveToRow=placeInColumn(toCol, currentPlayer);
				// History records row 0 and the column, not the landing row.
				history.addMove(fromRow,fromCol,(byte)0,toCol);
				lastMove[0][0]=0;
				lastMove[0][1]=toCol;
				int result=-1;
				if(computeResult)
				{
					 result=evaluateMove(currentPlayer,moveToRow,toCol);
				}
				// The turn switches only after evaluateMove has scored the mover.
				if(currentPlayer==127)
				{
					currentPlayer=1;
				}
				else
				{
					currentPlayer=127;
				}
				if(computeResult)
				{
					return (byte)result;
				}
				return 1;
			}
			return 2;
		}
		throw new InvalidMoveException("Position row: "+toRow+" col: "+toCol+" is not valid.");
	}

	public final Transferable getHistory()
	{
		return history;
	}

	/**
	 * Returns 0 for out-of-range cells and for any value other than the two player ids.
	 */
	public final byte getCell(byte row, byte col)
	{
		if(row<rows && col<columns && row>=0 && col>=0)
		{
			byte val=board[row][col];
			if(val==1 || val==127)
				return val;
		}
		return (byte)0;
	}

	public final boolean isValidPosition(byte row, byte col)
	{
		if(row==0 && col>=0 && col<columns)
		{
			return true;
		}
		return false;
	}

	public final byte[][] getBoard()
	{
		return board;
	}

	public final void setCurrentPlayer(int player)
	{
		currentPlayer=player;
	}

	public final int getCurrentPlayer()
	{
		return currentPlayer;
	}

	private boolean isColumnOpen(int col)
	{
		// A column stays open while its top cell, row 0, is empty.
		if(board[0][col]==0 && col<columns)
		{
			return true;
		}
		return false;
	}

	private boolean hasOpenColumn()
	{
		for(int i=0;i<columns;++i)
			if(board[0][i]==0)
				return true;
		return false;
	}

	/**
	 * Callers must make no further moves after this, since history is gone.
	 */
	public final void clearHistory()
	{
		history=null;
	}

	private byte placeInColumn(byte col, int player)
	{
		// Scans from the bottom row upward. Callers check isColumnOpen first, so an empty cell is
		// always found. In an empty column, the disc lands in row 5.
		byte currRow=(byte)(rows-1);
		boolean run=true; 
		byte val=-1;
		while(run)
		{
			if(val==0 || currRow<0)
			{
				//now currRow is one row above the empty cell
				byte toRow=(byte)(currRow+1);
				board[toRow][col]=(byte)player;
				return toRow;
			}
			val=board[currRow][col];
			currRow=(byte)(currRow-1);
		}
		return -1;
	}

	/**
		checks wether the current player made a line of winLength
		through the given cell, then checks the same for the other
		player, and finally wether the board is full.
	*/ 
	private int evaluateMove(int currPlayer, byte row, byte col)
	{
		byte otherPlayer=0;
		//the other player
		if(currPlayer==127)
		{
			otherPlayer=1;
		}
		else
		{
			otherPlayer=127;
		}
		//check wether the current player made a win, first up
		if(countInDirection(currPlayer,row,col,-1,0))
		{
			return 3;
		}
		//then up-right
		if(countInDirection(currPlayer,row,col,-1,1))
		{
			return 3;
		}
		//then up-left
		if(countInDirection(currPlayer,row,col,-1,-1))
		{
			return 3;
		}
		//then left
		if(countInDirection(currPlayer,row,col,0,-1))
		{
			return 3;
		}
		//not a win, check for a loss
		if(countInDirection(otherPlayer,row,col,-1,0))
		{
			return 4;
		}
		//then up-right
		if(countInDirection(otherPlayer,row,col,-1,1))
		{
			return 4;
		}
		//then up-left
		if(countInDirection(otherPlayer,row,col,-1,-1))
		{
			return 4;
		}
		//then left
		if(countInDirection(otherPlayer,row,col,0,-1))
		{
			return 4;
		}
		// A draw only when no win was found and every top cell is filled.
		if(!hasOpenColumn())
		{
			return 5;
		}
		return 1;
	}

	/**
	 * Counts this player's cells in one line through (row,col). It walks one way from the origin,
	 * then reverses from the origin, so the origin counts once. A winning line has winLength
	 * cells, e.g. 3 to the left plus the placed disc.
	 */
	private boolean countInDirection(int player,int row,int col,int vertical,int horizontal)
	{
		int count=0;
		boolean hasFinishedDirection=false;
		int origRow=row;
		int origCol=col;
		boolean hasSwitched=false;
		while(!hasFinishedDirection)
		{
			if(row<0 || row>=rows || col<0 || col >=columns)
			{
				if(hasSwitched)
				{
					break;
				}
				vertical*=-1;
				horizontal*=-1;
				col=origCol+horizontal;
				row=origRow+vertical;
				hasSwitched=true;
			}
			if(row<0 || row>=rows || col<0 || col >=columns)
			{
				hasFinishedDirection=true;
			}
			else
			{
				byte foundPlayer=board[row][col];
				if(foundPlayer==player)
				{
					++count;			
				}
				else
				{
					if(!hasSwitched)
					{
						hasSwitched=true;
						vertical*=-1;
						horizontal*=-1;
						col=origCol;
						row=origRow;
					}
					else
					{
						hasFinishedDirection=true;
					}
				}
				row+=vertical;
				col+=horizontal;
			}
			
		}
		if(count>=winLength)
			return true;
		return false;
	}
}
