/*
 * Checks the result codes of ConnectFourBoard.makeMove by dropping stones into columns. The tests
 * expect 1 for a stone placed with the turn passed, 2 for a full column, 3 for four in a row
 * through the last stone and 5 for a full board without a line. A target outside the top row
 * throws InvalidMoveException. Cells read back as 127 for the first mover's stone, 1 for the
 * second's and 0 for empty.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConnectFourBoardTest {

	/**
	 * Every drop here uses source row and column -1 and target row 0; only the target column
	 * varies.
	 */
	private static byte drop(ConnectFourBoard board, int column) {
		return board.makeMove((byte) -1, (byte) -1, (byte) 0, (byte) column);
	}

	@Test
	public void stoneLandsOnLowestFreeRowAndTurnPasses() {
		ConnectFourBoard board = new ConnectFourBoard();
		assertEquals(1, drop(board, 3));
		assertEquals(1, drop(board, 3));
		// Of the two drops into column 3, the first lands on the bottom row 5 and the second on
		// row 4 above it.
		assertEquals(127, board.getCell((byte) 5, (byte) 3));
		assertEquals(1, board.getCell((byte) 4, (byte) 3));
		assertEquals(0, board.getCell((byte) 3, (byte) 3));
		assertEquals(127, board.getCurrentPlayer());
	}

	@Test
	public void fullColumnAnswersTwo() {
		ConnectFourBoard board = new ConnectFourBoard();
		// Six drops fill a column, since the board has rows 0 to 5.
		for (int i = 0; i < 6; i++) {
			drop(board, 0);
		}
		assertEquals(2, drop(board, 0));
	}

	@Test(expected = InvalidMoveException.class)
	public void targetOffTheTopRowThrows() {
		new ConnectFourBoard().makeMove((byte) -1, (byte) -1, (byte) 1, (byte) 0);
	}

	@Test
	public void fourInARowThroughTheLastStoneWins() {
		// vertical
		assertEquals(3, play(new int[] { 0, 1, 0, 1, 0, 1, 0 }));
		// horizontal, the last stone in the middle of the line
		assertEquals(3, play(new int[] { 0, 0, 1, 1, 3, 3, 2 }));
		// rising diagonal
		assertEquals(3, play(new int[] { 0, 1, 1, 2, 2, 3, 2, 3, 3, 6, 3 }));
		// falling diagonal
		assertEquals(3, play(new int[] { 6, 5, 5, 4, 4, 3, 4, 3, 3, 0, 3 }));
	}

	@Test
	public void fullBoardWithoutALineAnswersFive() {
		ConnectFourBoard board = new ConnectFourBoard();
		// columns filled in pairs so that no four line up
		int[] order = { 0, 1, 0, 1, 0, 1, 1, 0, 1, 0, 1, 0, 2, 3, 2, 3, 2, 3, 3, 2, 3, 2, 3, 2,
				4, 5, 4, 5, 4, 5, 5, 4, 5, 4, 5, 4, 6, 6, 6, 6, 6 };
		for (int i = 0; i < order.length; i++) {
			assertEquals(1, drop(board, order[i]));
		}
		// The order holds 41 drops, so this is the 42nd stone, filling the 6 by 7 board.
		assertEquals(5, drop(board, 6));
	}

	private static byte play(int[] columns) {
		ConnectFourBoard board = new ConnectFourBoard();
		byte result = 0;
		for (int i = 0; i < columns.length; i++) {
			result = drop(board, columns[i]);
		}
		return result;
	}
}
