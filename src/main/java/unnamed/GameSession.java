package unnamed;

public final class GameSession {
	public long id = -1;
	public PacketSender sender;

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

	public final void releaseBoard() {
		if (sender != null) {
			sender.cancel();
			sender = null;
			System.gc();
		}
	}
}
