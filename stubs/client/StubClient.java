/*
 * Stand-in for a server's game client, used by stubs/run.sh. It is not a game: it prints the
 * arguments and the server.host / server.port properties it was started with, then exits.
 */
public final class StubClient {
    public static void main(String[] args) {
        System.out.println("Stub client started with " + args.length + " argument(s):");
        for (String arg : args) System.out.println("  " + arg);
        System.out.println("server.host=" + System.getProperty("server.host", ""));
        System.out.println("server.port=" + System.getProperty("server.port", ""));
    }
}
