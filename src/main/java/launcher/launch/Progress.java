package launcher.launch;

/** Progress callback reporting a message and a fraction. */
public interface Progress {
    void report(String message, double fraction);
}
