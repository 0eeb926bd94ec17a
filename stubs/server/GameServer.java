/*
 * Stand-in for the game server (http://server.example/MobileService/play.game), which is not
 * rebuilt here. It answers every request kind the client sends from its own in-memory state, as
 * shared/PROTOCOL.md sets out: accounts, status, inbox, boards, personal details, stats and games,
 * which it follows on the project's own ConnectFourBoard. The client reaches it through the JVM's
 * proxy setting: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 *
 * Usage: GameServer PORT [--notice TEXT] [--min-version N] [--image FILE]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

import unnamed.ChatMessage;
import unnamed.ConnectFourBoard;
import unnamed.PlayMessage;
import unnamed.Transferable;

public final class GameServer implements HttpHandler {
  private static final String ROBOT = "robot";
  private static final long LATENCY = 300;

  private String notice;
  private int minVersion;
  private byte[] image;
  private long imageId = -1;

  private Hashtable accounts = new Hashtable(); // name -> Account
  private Hashtable sessions = new Hashtable(); // player id -> Account
  private Hashtable boards = new Hashtable(); // board type -> Vector of ChatMessage
  private Hashtable sides = new Hashtable(); // game id -> Side
  private Vector waiting = new Vector();
  private long nextId = 1;
  private Random random = new Random();

  private static final class Account {
    String name, password, id, email = "", phone = "", greeting = "";
    int won, lost, drawn;
    Vector inbox = new Vector();
  }

  /** One player's part in a game, under the game id that player was given. */
  private static final class Side {
    long id;
    Account account; // null for the computer
    String wanted;
    int timeout;
    boolean first, confirmed, abandoned;
    long confirmedAt;
    Side other;
    ConnectFourBoard board;
    Vector pending = new Vector(); // Transferables for this side's next poll
    String result;

    String name() {
      return account == null ? ROBOT : account.name;
    }

    int stone() {
      return first ? 127 : 1;
    }
  }

  public static void main(String[] args) throws IOException {
    GameServer server = new GameServer();
    for (int i = 1; i + 1 < args.length; i += 2) {
      if (args[i].equals("--notice")) {
        server.notice = args[i + 1];
      }
      else if (args[i].equals("--min-version")) {
        server.minVersion = Integer.parseInt(args[i + 1]);
      }
      else if (args[i].equals("--image")) {
        server.image = Files.readAllBytes(Paths.get(args[i + 1]));
        CRC32 crc = new CRC32();
        crc.update(server.image);
        server.imageId = crc.getValue();
      }
    }
    server.start(Integer.parseInt(args[0]));
  }

  public HttpServer start(int port) throws IOException {
    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    http.createContext("/", this);
    http.setExecutor(Executors.newCachedThreadPool());
    http.start();
    System.out.println("Game server stand-in on port " + http.getAddress().getPort());
    return http;
  }

  public void handle(HttpExchange exchange) throws IOException {
    byte[] answer;
    try {
      DataInputStream in = new DataInputStream(exchange.getRequestBody());
      String playerId = in.readUTF();
      in.readByte(); // game type
      int version = in.readInt();
      in.readByte();
      long packetId = in.readLong();
      byte kind = in.readByte();
      byte[] payload = new byte[in.readInt()];
      in.readFully(payload);
      Vector packets = new Vector();
      synchronized (this) {
        answer(kind, new DataInputStream(new ByteArrayInputStream(payload)),
            (Account) sessions.get(playerId), version, packets);
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(packets.size());
      for (int i = 0; i < packets.size(); i++) {
        Object[] p = (Object[]) packets.elementAt(i);
        byte[] data = ((ByteArrayOutputStream) p[1]).toByteArray();
        out.writeLong(packetId);
        out.writeByte(((Byte) p[0]).byteValue());
        out.writeInt(data.length);
        out.write(data);
      }
      answer = bytes.toByteArray();
      // A phone network's latency: MicroEmulator shows an alert at once but queues other screens,
      // so an instant answer's alert would be covered by the "Connecting.." screen still queued.
      Thread.sleep(LATENCY);
      exchange.sendResponseHeaders(200, answer.length);
    }
    catch (Exception e) {
      answer = new byte[0];
      exchange.sendResponseHeaders(400, -1);
    }
    OutputStream body = exchange.getResponseBody();
    body.write(answer);
    body.close();
  }

  private static DataOutputStream packet(Vector packets, int kind) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    packets.addElement(new Object[] { new Byte((byte) kind), bytes });
    return new DataOutputStream(bytes);
  }

  private static void refuse(Vector packets, int kind, String error) throws IOException {
    DataOutputStream out = packet(packets, kind);
    out.writeBoolean(false);
    out.writeUTF(error);
  }

  private void answer(byte kind, DataInputStream in, Account player, int version, Vector packets)
      throws IOException {
    if (kind == 1) {
      status(in, version, packet(packets, 1));
      return;
    }
    if (kind == 2 || kind == 3) {
      String name = in.readUTF();
      String password = in.readUTF();
      Account account = (Account) accounts.get(name);
      DataOutputStream out = packet(packets, kind);
      if (kind == 2 && account != null) {
        out.writeBoolean(false);
        out.writeUTF("The name " + name + " is taken.");
      }
      else if (kind == 3 && (account == null || !account.password.equals(password))) {
        out.writeBoolean(false);
        out.writeUTF("Wrong name or password.");
      }
      else {
        if (account == null) {
          account = new Account();
          account.name = name;
          account.password = password;
          account.id = name + "-" + Long.toHexString(random.nextLong());
          accounts.put(name, account);
          sessions.put(account.id, account);
        }
        out.writeBoolean(true);
        out.writeUTF(account.id);
      }
      return;
    }
    if (player == null) {
      refuse(packets, kind == 4 ? 4 : 0, "Please login again.");
      return;
    }
    switch (kind) {
      case 4: {
        DataOutputStream out = packet(packets, 4);
        out.writeBoolean(true);
        out.writeUTF(player.name);
        return;
      }
      case 5: {
        DataOutputStream out = packet(packets, 5);
        out.writeBoolean(true);
        out.writeUTF("Won " + player.won + ", lost " + player.lost + ", drawn " + player.drawn);
        out.writeInt(player.won);
        return;
      }
      case 6:
        player.email = in.readUTF();
        player.phone = in.readUTF();
        player.greeting = in.readUTF();
        packet(packets, 6).writeBoolean(true);
        return;
      case 7:
      case 9: {
        Byte type = new Byte(in.readByte());
        Vector board = (Vector) boards.get(type);
        if (board == null) {
          board = new Vector();
          boards.put(type, board);
        }
        if (kind == 7) {
          ChatMessage post = new ChatMessage();
          post.readFrom(in);
          board.addElement(post);
        }
        DataOutputStream out = packet(packets, kind);
        out.writeBoolean(true);
        out.writeByte(type.byteValue());
        writeMessages(out, board);
        return;
      }
      case 8:
      case 10: {
        if (kind == 8) {
          ChatMessage message = new ChatMessage();
          message.readFrom(in);
          Account to = (Account) accounts.get(message.recipient);
          if (to == null) {
            refuse(packets, 8, "There is no player " + message.recipient + ".");
            return;
          }
          to.inbox.addElement(message);
        }
        DataOutputStream out = packet(packets, kind);
        out.writeBoolean(true);
        writeMessages(out, player.inbox);
        player.inbox.removeAllElements();
        return;
      }
      case 11: {
        Account account = (Account) accounts.get(in.readUTF());
        if (account == null) {
          refuse(packets, 11, "Unknown player.");
          return;
        }
        DataOutputStream out = packet(packets, 11);
        out.writeBoolean(true);
        out.writeUTF(account.email);
        out.writeUTF(account.phone);
        out.writeUTF(account.greeting);
        out.writeInt(0);
        return;
      }
      case 20:
        requestGame(player, in.readUTF(), in.readInt(), packet(packets, 20));
        return;
    }
    Side side = (Side) sides.get(new Long(in.readLong()));
    if (side == null) {
      refuse(packets, kind == 40 ? 40 : 23, "Unknown game.");
      return;
    }
    switch (kind) {
      case 21:
        side.confirmed = true;
        if (side.confirmedAt == 0) {
          side.confirmedAt = System.currentTimeMillis();
        }
        // fall through: the confirm poll answers as the search poll does
      case 23:
        poll(side, kind, packets);
        return;
      case 22:
        side.abandoned = true;
        waiting.removeElement(side);
        packet(packets, 42);
        return;
      case 40:
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
          byte type = in.readByte();
          Transferable t = type == -1 ? (Transferable) new ChatMessage() : new PlayMessage();
          t.readFrom(in);
          if (side.result == null && side.other.result == null) {
            receive(side, t);
          }
        }
        DataOutputStream out = packet(packets, 40);
        out.writeBoolean(true);
        out.writeLong(side.id);
        out.writeInt(side.pending.size());
        for (int i = 0; i < side.pending.size(); i++) {
          Transferable t = (Transferable) side.pending.elementAt(i);
          out.writeByte(t.getType());
          t.writeTo(out);
        }
        side.pending.removeAllElements();
        if (side.result != null) {
          gameEnd(side, packets);
        }
        return;
      case 41:
        if (side.result == null) {
          in.readBoolean();
          end(side.other, "Your opponent gave up.", side, "You gave up.");
        }
        packet(packets, 42);
        return;
    }
    packet(packets, 42);
  }

  private void status(DataInputStream in, int version, DataOutputStream out) throws IOException {
    long held = in.readLong();
    out.writeBoolean(true);
    if (version < minVersion) {
      out.writeByte(13);
      out.writeUTF("Please get the latest version of the game.");
    }
    else if (notice != null) {
      out.writeByte(12);
      out.writeUTF(notice);
    }
    else {
      out.writeByte(11);
      out.writeUTF("");
    }
    boolean sendImage = image != null && held != imageId;
    out.writeBoolean(sendImage);
    if (sendImage) {
      out.writeLong(imageId);
      out.writeInt(image.length);
      out.write(image);
    }
    out.writeBoolean(true);
  }

  private static void writeMessages(DataOutputStream out, Vector messages) throws IOException {
    out.writeInt(messages.size());
    for (int i = 0; i < messages.size(); i++) {
      ((ChatMessage) messages.elementAt(i)).writeTo(out);
    }
  }

  private void requestGame(Account player, String wanted, int timeout, DataOutputStream out)
      throws IOException {
    Side side = new Side();
    side.id = nextId++;
    side.account = player;
    side.wanted = wanted;
    side.timeout = timeout;
    sides.put(new Long(side.id), side);
    if (wanted.equals(ROBOT)) {
      Side robot = new Side();
      robot.confirmed = true;
      pair(side, robot);
    }
    else {
      for (int i = 0; i < waiting.size() && side.other == null; i++) {
        Side w = (Side) waiting.elementAt(i);
        if (w.account != player && (w.wanted.equals("") || w.wanted.equals(player.name))
            && (wanted.equals("") || wanted.equals(w.account.name))) {
          waiting.removeElement(w);
          pair(w, side);
        }
      }
      if (side.other == null) {
        waiting.addElement(side);
      }
    }
    out.writeBoolean(true);
    out.writeLong(side.id);
  }

  /** The first side asked first and moves first; the asked move timeout holds for both. */
  private static void pair(Side first, Side second) {
    first.first = true;
    first.other = second;
    second.other = first;
    second.timeout = first.timeout;
    first.board = new ConnectFourBoard();
    second.board = first.board;
  }

  private void poll(Side side, byte kind, Vector packets) throws IOException {
    if (side.other != null && side.other.abandoned) {
      DataOutputStream out = packet(packets, 22);
      out.writeBoolean(true);
      out.writeLong(side.id);
      return;
    }
    if (kind == 23 && side.other != null) {
      Side other = side.other;
      DataOutputStream out = packet(packets, 24);
      out.writeBoolean(true);
      out.writeLong(side.id);
      out.writeByte(side.first ? 1 : 0);
      out.writeUTF(other.name());
      out.writeInt(other.account == null ? 0 : other.account.won);
      out.writeInt(side.timeout);
      out.writeByte(0);
      out.writeUTF(other.name());
      out.writeUTF(other.account == null ? "" : other.account.greeting);
      out.writeInt(0);
      return;
    }
    byte state = 0;
    if (side.confirmed && side.other.confirmed) {
      state = 6;
    }
    else if (side.confirmed
        && side.confirmedAt + side.timeout * 1000L < System.currentTimeMillis()) {
      state = 7;
      side.abandoned = true;
    }
    DataOutputStream out = packet(packets, 23);
    out.writeBoolean(true);
    out.writeLong(side.id);
    out.writeByte(state);
  }

  /** Follows a move on the game's board and hands it on; the computer answers a move with its own. */
  private void receive(Side side, Transferable t) {
    if (t instanceof ChatMessage) {
      side.other.pending.addElement(t);
      return;
    }
    Vector moves = ((PlayMessage) t).moves;
    for (int i = 0; i < moves.size() && side.result == null; i++) {
      byte[] m = (byte[]) moves.elementAt(i);
      if (side.board.getCurrentPlayer() == side.stone() && move(side, m[3])) {
        PlayMessage forward = new PlayMessage();
        forward.addMove(m[0], m[1], m[2], m[3]);
        side.other.pending.addElement(forward);
      }
    }
    Side robot = side.other;
    while (robot.account == null && robot.result == null
        && robot.board.getCurrentPlayer() == robot.stone()) {
      byte column = (byte) random.nextInt(7);
      if (move(robot, column)) {
        PlayMessage answer = new PlayMessage();
        answer.addMove((byte) -1, (byte) -1, (byte) 0, column);
        side.pending.addElement(answer);
      }
    }
  }

  /** @return false when the column is full. */
  private boolean move(Side side, byte column) {
    byte result = side.board.makeMove((byte) -1, (byte) -1, (byte) 0, column);
    if (result == 3) {
      end(side, "You won!", side.other, "You lost.");
    }
    else if (result == 5) {
      end(side, "Draw.", side.other, "Draw.");
    }
    return result != 2;
  }

  private static void end(Side winner, String winnerText, Side loser, String loserText) {
    winner.result = winnerText;
    loser.result = loserText;
    boolean draw = winnerText.equals(loserText);
    if (winner.account != null) {
      if (draw) {
        winner.account.drawn++;
      }
      else {
        winner.account.won++;
      }
    }
    if (loser.account != null) {
      if (draw) {
        loser.account.drawn++;
      }
      else {
        loser.account.lost++;
      }
    }
  }

  private static void gameEnd(Side side, Vector packets) throws IOException {
    DataOutputStream out = packet(packets, 41);
    out.writeBoolean(true);
    out.writeLong(side.id);
    out.writeUTF(side.result);
  }
}
