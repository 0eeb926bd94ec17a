/*
 * Mutable record of one game's settings and state: the opponent, this player's side and move
 * timeout, mode flags, limits, the controller and a payload. releaseBoard is the only behaviour it
 * has, and it lets go of the polling sender.
 */
package unnamed;

public final class GameSession {
	public long gameId = -1;
	public PacketSender pollSender;

	// the opponent asked for or given: "" anyone, "robot", a name
	public String opponentId;
	public String opponentName;
	public int opponentRating;
	public byte opponentRole;
	// this player's stone; 127 moves first
	public int side;
	// seconds for a move
	public int moveTimeout;
	public String playerName;
	public byte gameType;
	public byte state;
	public boolean needsSync = true;
	public boolean customSetup;
	public boolean keepSession;

	public byte mode = 0;
	public byte subMode = 0;

	public String name;
	public int count = 0;
	public boolean active = true;

	public String title;
	public String details;

	public int limit = 666;
	public int secondaryLimit = 666;

	public GameController controller;

	public Object payload;
	public Transferable transferable;

	public final String toString() {
		return super.toString();
	}

	/**
	 * Does nothing when no sender is held, so calling it again is harmless. Otherwise it cancels
	 * the sender, drops the reference so it can be collected, and then asks the VM to run garbage
	 * collection.
	 */
	public final void releaseBoard() {
		if (pollSender != null) {
			pollSender.cancel();
			pollSender = null;
			System.gc();
		}
	}
}
