/*
 * STAND-IN, not part of the client: the game server of a server profile, for trying the client on
 * this machine. It reads a world file (player, hitpoints, location, npcs, inventory, equipment),
 * sends that state as one JSON line to every connected client every tick (600 ms) with the tick
 * raised, prints each action a client sends and applies MOVE_TO x y to the player's location.
 *
 *   mvn -q -B package -DskipTests
 *   java -cp target/raldanor.jar stubs/GameServer.java <port> <world.json>
 */

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GameServer {
    private static final ObjectMapper mapper = new ObjectMapper();
    private static final List<Writer> clients = new CopyOnWriteArrayList<>();
    private static ObjectNode world;

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: GameServer <port> <world.json>");
            System.exit(2);
        }
        world = (ObjectNode) mapper.readTree(Path.of(args[1]).toFile());
        var server = new ServerSocket(Integer.parseInt(args[0]));
        System.out.println("game stand-in listening on port " + server.getLocalPort());
        var acceptor = new Thread(() -> accept(server), "accept");
        acceptor.setDaemon(true);
        acceptor.start();
        for (long tick = world.path("tick").asLong() + 1; ; tick++) {
            String line;
            synchronized (world) {
                world.put("tick", tick);
                line = mapper.writeValueAsString(world) + "\n";
            }
            for (var client : clients) {
                try {
                    client.write(line);
                    client.flush();
                } catch (IOException ex) {
                    clients.remove(client);
                }
            }
            Thread.sleep(600);
        }
    }

    private static void accept(ServerSocket server) {
        while (true) {
            try {
                var socket = server.accept();
                System.out.println("client connected: " + socket.getRemoteSocketAddress());
                var writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                clients.add(writer);
                var reader = new Thread(() -> readActions(socket, writer), "client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException ex) {
                System.err.println("accept failed: " + ex.getMessage());
            }
        }
    }

    /**
     * Prints each action line; MOVE_TO x y moves the player on its plane.
     */
    private static void readActions(Socket socket, Writer writer) {
        try (socket; var lines = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = lines.readLine()) != null) {
                System.out.println("action: " + line);
                try {
                    JsonNode action = mapper.readTree(line);
                    JsonNode arguments = action.path("arguments");
                    if ("MOVE_TO".equals(action.path("action").asText()) && arguments.size() >= 2) {
                        synchronized (world) {
                            var location = world.withObjectProperty("location");
                            location.put("x", arguments.get(0).asInt());
                            location.put("y", arguments.get(1).asInt());
                        }
                    }
                } catch (IOException ex) {
                    System.out.println("not an action: " + ex.getMessage());
                }
            }
        } catch (IOException ex) {
            // Dropped: forgotten below.
        }
        clients.remove(writer);
        System.out.println("client gone: " + socket.getRemoteSocketAddress());
    }
}
