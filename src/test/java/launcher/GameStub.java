package launcher;

/** The game client the job tests start: prints its arguments and connection properties. */
public final class GameStub {
    public static void main(String[] args) {
        System.out.println("args=" + String.join(" ", args));
        System.out.println("host=" + System.getProperty("server.host", "") + " port=" + System.getProperty("server.port", ""));
    }
}
