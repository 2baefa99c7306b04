// The stand-in game client's launcher: loads the built mod jar into a Session and runs commands from a script
// file or standard input, printing what the client and the server would see. Not the real client.
package clientstub;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Usage: {@code Runner [--name N] [--uuid U] [--donate G] [--realtime] mod.jar [script]}.
 * Commands, one a line ('#' at a line start or after a space starts a comment; x, y are GUI coordinates):
 * wait SECONDS · tick [N] · chat · close · say TEXT · channel NAME PAYLOAD · move X Y · click X Y [right] ·
 * clicktext TEXT [right] · wheel DELTA · key NAME[+NAME...] · hold KEY · release KEY · type TEXT · clipboard TEXT ·
 * resize W H · switch · screen · shot FILE.png
 */
public final class Runner {
    private static final String EOF = "\0eof";

    public static void main(String[] args) throws Exception {
        String name = null, donate = null;
        UUID uuid = null;
        boolean realtime = false;
        List<String> files = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--name" -> name = args[++i];
                case "--uuid" -> uuid = UUID.fromString(args[++i]);
                case "--donate" -> donate = args[++i];
                case "--realtime" -> realtime = true;
                default -> files.add(args[i]);
            }
        }
        if (files.isEmpty()) {
            System.err.println("usage: Runner [--name N] [--uuid U] [--donate G] [--realtime] mod.jar [script]");
            System.exit(2);
        }
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        Session session = new Session(name, uuid, donate).echo(out);
        session.realtime = realtime;
        session.loadModFrom(Path.of(files.get(0)));
        BufferedReader in = files.size() > 1 ? Files.newBufferedReader(Path.of(files.get(1)), StandardCharsets.UTF_8)
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Commands are read aside, so that in real time the frames go on while no command comes.
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (in) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
            lines.add(EOF);
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            String line = realtime ? lines.poll() : lines.take();
            if (line == null) {
                session.frame();
                continue;
            }
            if (line.equals(EOF)) break;
            try {
                session.exec(line);
            } catch (Exception e) {
                System.err.println("error in '" + line + "': " + e);
            }
        }
        System.exit(0);
    }
}
