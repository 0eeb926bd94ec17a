package unnamed;

/**
	Thrown by ConnectFourBoard.makeMove for a target outside the board's top row.
*/
public final class InvalidMoveException extends RuntimeException
{
	public InvalidMoveException(String message)
	{
		super(message);
	}
}
