/*
 * Stand-in for the game server, not the real one: a small loopback server that answers the
 * client's commands the way PapayaThread and its handlers expect. Each message is a 4-byte
 * big-endian length and util.dumps of a Vector whose first element is the command. Accounts and
 * known devices come from stubs/accounts.txt; send() and sendAll() give the client any message.
 * Games are played at tables: the game is stubs/games/dots.asm (game 1), its guide guide.asm, and
 * the data it asks for (76) the other files there.
 */
package com.jalvedex.stubs;

import com.jalvedex.utils.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class GameServer {
    public static final int PORT = 1237;

    public static class Account {
        public final String name;
        public String password, display;
        public final int userId;

        Account(String name, String password, String display, int userId) {
            this.name = name;
            this.password = password;
            this.display = display;
            this.userId = userId;
        }
    }

    /** One client's connection. */
    public class Client {
        final Socket socket;
        final DataOutputStream out;
        public Account account;
        public String sid;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            out = new DataOutputStream(socket.getOutputStream());
        }

        public synchronized void send(Object... message) {
            byte[] body = util.dumps(new Vector<Object>(Arrays.asList(message)));
            try {
                out.writeInt(body.length);
                out.write(body);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        public void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    public final Map<String, Account> accounts = new HashMap<String, Account>();
    /** Device id to the name and password the server hands that device. */
    public final Map<String, String[]> devices = new HashMap<String, String[]>();
    public final Set<String> sessions = ConcurrentHashMap.newKeySet();
    /** Every message received, in order, for whoever watches the server. */
    public final List<Vector<Object>> received = Collections.synchronizedList(new ArrayList<Vector<Object>>());
    public final List<Client> clients = new java.util.concurrent.CopyOnWriteArrayList<Client>();
    /** A table of game 1: its players, and whether their game is running. */
    public static class Table {
        public final int id;
        public final String name;
        public final List<Client> players = new java.util.concurrent.CopyOnWriteArrayList<Client>();
        public boolean playing;

        Table(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public static final int GAME = 1, MAX_PLAYERS = 2, SCORE = 1200;
    public final Map<Integer, Table> tables = new ConcurrentHashMap<Integer, Table>();
    private final File _games;
    private int _nextTable = 100;
    private ServerSocket _server;
    private int _guests = 0, _pictures = 0;

    public GameServer(File accountsFile) throws IOException {
        _games = new File(accountsFile.getParentFile(), "games");
        for (String line : Files.readAllLines(accountsFile.toPath())) {
            String[] f = line.trim().split("\\s+");
            if (f[0].equals("account"))
                accounts.put(f[1], new Account(f[1], f[2], f[3], Integer.parseInt(f[4])));
            else if (f[0].equals("device"))
                devices.put(f[1], new String[] { f[2], f[3] });
        }
    }

    public void start() throws IOException {
        _server = new ServerSocket();
        _server.setReuseAddress(true);
        _server.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        Thread accept = new Thread(() -> {
            while (!_server.isClosed()) {
                try {
                    Client client = new Client(_server.accept());
                    clients.add(client);
                    new Thread(() -> serve(client), "game-server client").start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "game-server");
        accept.setDaemon(true);
        accept.start();
    }

    public void stop() {
        try {
            if (_server != null)
                _server.close();
        } catch (IOException e) {
            // already closed
        }
        for (Client c : clients)
            c.close();
        clients.clear();
    }

    /** Sends the message to every logged-in client. */
    public void sendAll(Object... message) {
        for (Client c : clients)
            if (c.sid != null)
                c.send(message);
    }

    /** Waits up to the given time for a message with this command and answers it, or null. */
    public Vector<Object> await(int cmd, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            synchronized (received) {
                for (Vector<Object> m : received)
                    if (m.get(0).equals(cmd))
                        return m;
            }
            Thread.sleep(20);
        }
        return null;
    }

    private void serve(Client client) {
        try {
            DataInputStream in = new DataInputStream(client.socket.getInputStream());
            while (true) {
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                @SuppressWarnings("unchecked")
                Vector<Object> message = (Vector<Object>) util.loads(body);
                received.add(message);
                handle(client, message);
            }
        } catch (IOException e) {
            clients.remove(client);
            client.close();
        }
    }

    protected void handle(Client client, Vector<Object> m) {
        int cmd = (Integer) m.get(0);
        switch (cmd) {
        case 10003: { // [model, device id]: a device the server knows gets its account
            String[] known = devices.get((String) m.get(2));
            if (known != null)
                client.send(10003, 0, known[0], known[1]);
            else
                client.send(10003, 1);
            break;
        }
        case 10000: { // guest login
            Account guest = new Account("guest" + (++_guests), UUID.randomUUID().toString().substring(0, 8), "Guest" + _guests, 9000 + _guests);
            loggedIn(client, guest);
            break;
        }
        case 0: { // [model, version, name, password bytes, ...]
            Account account = accounts.get((String) m.get(3));
            byte[] pass = (byte[]) m.get(4);
            if (account == null)
                client.send(0, 2, "The Papaya ID doesn't exist");
            else if (pass == null || !(Arrays.equals(pass, util.getmd5(util.utf8_encode(account.password)))
                    || Arrays.equals(pass, util.utf8_encode(account.password))))
                client.send(0, 0, "Wrong password");
            else
                loggedIn(client, account);
            break;
        }
        case 10004: { // [model, duid, nickname, country code, country, version, language, client type]
            if (client.account != null) {
                client.account.display = (String) m.get(3);
                accounts.put(client.account.name, client.account);
                client.send(10004, client.account.name, client.account.password);
            }
            break;
        }
        case 64: // [picture bytes, type, upload id]: a new home picture
        case 57: // the same for a photo: both are answered with 64 [upload id, picture id]
            client.send(64, m.get(3), ++_pictures);
            break;
        case 66: { // [game] play now: a table with room, else a new one
            Table table = null;
            for (Table t : tables.values())
                if (!t.playing && t.players.size() < MAX_PLAYERS)
                    table = t;
            if (table == null)
                table = newTable("Table " + _nextTable);
            client.send(51, GAME, new Vector<Object>(Arrays.asList(table.id, table.name)));
            break;
        }
        case 65: { // [table] join: 40, then the game starts; 44 [table, reason] when it can't
            Table table = tables.get((Integer) m.get(1));
            if (table == null)
                client.send(44, m.get(1), "del");
            else if (table.players.contains(client))
                client.send(44, table.id, "exist");
            else if (table.players.size() >= MAX_PLAYERS)
                client.send(44, table.id, "full");
            else {
                table.players.add(client);
                client.send(40, table.id);
                startGame(table);
            }
            break;
        }
        case 56: { // [inviter's reference or 0, game]: a single game, or an accepted invitation; game 0 refuses
            if ((Integer) m.get(2) != 0) {
                Table table = newTable("Single");
                table.players.add(client);
                startGame(table);
            }
            break;
        }
        case 41: { // [name, parent, ...] create a table
            Table table = newTable((String) m.get(1));
            client.send(43, 0, new Vector<Object>(Arrays.asList(table.id, table.name, GAME, 0, 0, 0, MAX_PLAYERS)));
            break;
        }
        case 43: { // [friend's user id, game] invite: 46 to the friend's session
            for (Client friend : clients)
                if (friend.account != null && friend.account.userId == (Integer) m.get(1))
                    friend.send(46, new Vector<Object>(Arrays.asList(0, client.account.userId, client.account.display,
                            client.sid, m.get(2), "Dots")));
            break;
        }
        case 35: // [table, ...] leave or cancel; in a game, quit
        case 68: { // [table, score] quit the game
            Table table = tables.get((Integer) m.get(1));
            if (table == null)
                break;
            if (table.playing && table.players.contains(client))
                client.send(65, table.id, m.size() > 2 && m.get(2) instanceof Integer ? m.get(2) : 0);
            table.players.remove(client);
            for (Client other : table.players)
                other.send(39, table.id, new Vector<Object>(Arrays.asList("logout", client.account.userId, 0, client.account.display)));
            if (table.players.isEmpty())
                tables.remove(table.id);
            break;
        }
        case 74: // [game] how to play
            client.send(83, script("guide.asm"), 0);
            break;
        case 34: { // [table, text] chat: to the others, in the room's system colour
            Table table = tables.get((Integer) m.get(1));
            if (table != null)
                for (Client other : table.players)
                    if (other != client)
                        other.send(41, table.id, new Vector<Object>(Arrays.asList(-1, client.account.display + ": " + m.get(2))));
            break;
        }
        case 15: // [table, ...] the script's room message
        case 58: // [table, game, opponent's score, ...] game message
        case 73: { // [table, ...] table message: each goes to the room as 22 [table, ...]
            Table table = tables.get((Integer) m.get(1));
            if (table != null) {
                Vector<Object> echo = new Vector<Object>(m);
                echo.set(0, 22);
                for (Client player : table.players)
                    player.send(echo.toArray());
            }
            break;
        }
        case 72: // [user id, game, table, ...] score
            client.send(79, m.get(3), SCORE);
            break;
        case 76: { // [key, local size, ...] game data: 23 [key] when the local copy is current, else 23 [key, bytes]
            for (int i = 1; i + 1 < m.size(); i += 2) {
                File data = new File(_games, (String) m.get(i));
                try {
                    byte[] bytes = Files.readAllBytes(data.toPath());
                    if (bytes.length == (Integer) m.get(i + 1))
                        client.send(23, m.get(i));
                    else
                        client.send(23, m.get(i), bytes);
                } catch (IOException e) {
                    // no such data
                }
            }
            break;
        }
        case 82: // the client's start-up is done
            client.send(82);
            break;
        default: // 77 device info, 71 image request, 9999 idle: taken as they are
            break;
        }
    }

    public synchronized Table newTable(String name) {
        Table table = new Table(_nextTable++, name);
        tables.put(table.id, table);
        return table;
    }

    /** 21: the game starts at the table for each player, with the script. */
    private void startGame(Table table) {
        table.playing = true;
        String[] names = new String[table.players.size()], ids = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = table.players.get(i).account.display;
            ids[i] = String.valueOf(table.players.get(i).account.userId);
        }
        byte[] script = script("dots.asm");
        for (int i = 0; i < names.length; i++)
            table.players.get(i).send(21, 0, table.id, i, names, ids, script, GAME, 0, 2, 0);
    }

    private byte[] script(String name) {
        try {
            return GameScript.assemble(new File(_games, name));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void loggedIn(Client client, Account account) {
        client.account = account;
        client.sid = UUID.randomUUID().toString().replace("-", "");
        sessions.add(client.sid);
        client.send(0, client.sid, new String[] { "papaya" }, account.display, 0, 0, 0, 0, 0, account.userId);
    }
}
