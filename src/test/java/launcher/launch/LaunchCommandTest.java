/*
 * Pins down the argument list LaunchCommand.build makes from a Request. It starts with java, then
 * -Xmx, JVM options, ADD_OPENS and world properties, then -jar with the absolute jar or -cp with a
 * main class, then program arguments. request() fills a Java 17, 1024 MB request for the relative
 * path game.jar. client() sets only the name and world mode, and world() a host and port. tail
 * keeps what follows the jar so tests can compare the program arguments alone.
 */
package launcher.launch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import launcher.config.ClientDef;
import launcher.config.WorldDef;

class LaunchCommandTest {
    /**
     * build makes the relative jar absolute against the current directory, so expected commands
     * use this form.
     */
    private static final String JAR = Path.of("game.jar").toAbsolutePath().toString();

    private static LaunchCommand.Request request(ClientDef client, WorldDef world) {
        LaunchCommand.Request r = new LaunchCommand.Request();
        r.javaExe = "java";
        r.javaMajor = 17;
        r.memoryMb = 1024;
        r.client = client;
        r.world = world;
        r.jar = Path.of("game.jar");
        return r;
    }

    private static ClientDef client(String worldArgs) {
        ClientDef client = new ClientDef();
        client.name = "Oak";
        client.worldArgs = worldArgs;
        return client;
    }

    private static WorldDef world() {
        WorldDef world = new WorldDef();
        world.name = "Classic";
        world.host = "play.example.org";
        world.port = 43594;
        return world;
    }

    @Test
    void ordersMemoryJvmOptionsOpensPropertiesJarThenArguments() {
        // The "properties" mode turns the world into -Dserver.host and -Dserver.port after
        // ADD_OPENS and before -jar. {name} becomes "Oak" and {id} becomes "oak".
        ClientDef client = client("properties");
        client.jvmArgs = List.of("-Dname={name}");
        client.programArgs = List.of("--id", "{id}");
        List<String> expected = new ArrayList<>(List.of("java", "-Xmx1024m", "-Dname=Oak"));
        expected.addAll(List.of(LaunchCommand.ADD_OPENS));
        expected.addAll(List.of("-Dserver.host=play.example.org", "-Dserver.port=43594", "-jar", JAR, "--id", "oak"));
        assertEquals(expected, LaunchCommand.build(request(client, world())));
    }

    @Test
    void memoryIsLeftOutWhenAnOptionSetsXmxOrNoMemoryIsGiven() {
        // An -Xmx in the client's own options suppresses the generated one, leaving exactly one.
        // memoryMb 0 means no -Xmx at all.
        ClientDef client = client("none");
        client.jvmArgs = List.of("-Xmx2g");
        assertEquals(1, LaunchCommand.build(request(client, null)).stream().filter(s -> s.startsWith("-Xmx")).count());
        LaunchCommand.Request r = request(client("none"), null);
        r.memoryMb = 0;
        assertTrue(LaunchCommand.build(r).stream().noneMatch(s -> s.startsWith("-Xmx")));
    }

    @Test
    void bootstrapOptionsApplyOnlyToAClientWithoutItsOwn() {
        // Bootstrap options are used only while the client has none. Once the client sets jvmArgs,
        // they replace the bootstrap's entirely.
        LaunchCommand.Request r = request(client("none"), null);
        r.bootstrapJvm = List.of("-Dboot=1");
        assertTrue(LaunchCommand.build(r).contains("-Dboot=1"));
        r.client.jvmArgs = List.of("-Down=1");
        List<String> command = LaunchCommand.build(r);
        assertTrue(command.contains("-Down=1"));
        assertFalse(command.contains("-Dboot=1"));
    }

    @Test
    void opensAreDroppedBelowJava16AndNotDoubled() {
        LaunchCommand.Request r = request(client("none"), null);
        // With Java 11, both --add-opens and --enable-native-access are dropped, ADD_OPENS is not
        // added, and -Dkeep=1 survives. With 17, only one argument starting with --add-opens
        // remains. With addOpens off and no bootstrap opens, there are none.
        r.bootstrapJvm = List.of("--add-opens=java.base/java.net=ALL-UNNAMED", "--enable-native-access=ALL-UNNAMED", "-Dkeep=1");
        r.javaMajor = 11;
        assertEquals(List.of("java", "-Xmx1024m", "-Dkeep=1", "-jar", JAR), LaunchCommand.build(r));
        r.javaMajor = 17;
        List<String> command = LaunchCommand.build(r);
        assertEquals(1, command.stream().filter(s -> s.startsWith("--add-opens")).count());
        r.bootstrapJvm = List.of();
        r.client.addOpens = false;
        assertTrue(LaunchCommand.build(r).stream().noneMatch(s -> s.startsWith("--add-opens")));
    }

    @Test
    void eachWorldModePassesTheWorldItsOwnWay() {
        // "host-port" appends host and port as two arguments. "Template", matched
        // case-insensitively, gives --server=host:port, and "none" adds nothing.
        assertEquals(List.of("play.example.org", "43594"), tail(LaunchCommand.build(request(client("host-port"), world()))));
        assertEquals(List.of("--server=play.example.org:43594"), tail(LaunchCommand.build(request(client("Template"), world()))));
        assertEquals(List.of(), tail(LaunchCommand.build(request(client("none"), world()))));

        // A world argument that already names the host stops host-port from adding it again.
        WorldDef world = world();
        world.programArgs = List.of("--connect={host}");
        assertEquals(List.of("--connect=play.example.org"), tail(LaunchCommand.build(request(client("host-port"), world))));
        // The template is not added twice.
        ClientDef template = client("template");
        template.programArgs = List.of("--server={host}:{port}");
        assertEquals(List.of("--server=play.example.org:43594"), tail(LaunchCommand.build(request(template, world()))));
    }

    @Test
    void mainModeNamesTheClassOnTheClassPathAndNeedsOne() {
        ClientDef client = client("none");
        // A mainClass with no bootstrap selects main mode, so the command ends "-cp <jar>
        // game.Main". Forcing "main" without a class, or a blank java executable, makes build
        // throw IllegalArgumentException.
        client.mainClass = "game.Main";
        List<String> command = LaunchCommand.build(request(client, null));
        assertEquals(List.of("-cp", JAR, "game.Main"), command.subList(command.size() - 3, command.size()));
        ClientDef missing = client("none");
        missing.launch = "main";
        assertThrows(IllegalArgumentException.class, () -> LaunchCommand.build(request(missing, null)));
        LaunchCommand.Request noJava = request(client("none"), null);
        noJava.javaExe = " ";
        assertThrows(IllegalArgumentException.class, () -> LaunchCommand.build(noJava));
    }

    @Test
    void javConfigIsPassedUnlessTheArgumentsAlreadyCarryIt() {
        ClientDef client = client("none");
        // javConfig is appended as --jav_config=<value>. When programArgs already fill
        // {javConfig}, it appears once rather than twice.
        client.javConfig = "http://example.org/jav_config.ws";
        assertEquals(List.of("--jav_config=http://example.org/jav_config.ws"), tail(LaunchCommand.build(request(client, null))));
        client.programArgs = List.of("--jav_config={javConfig}");
        assertEquals(List.of("--jav_config=http://example.org/jav_config.ws"), tail(LaunchCommand.build(request(client, null))));
    }

    @Test
    void extraArgumentsKeepQuotedSpacesAndFillPlaceholders() {
        LaunchCommand.Request r = request(client("none"), world());
        // extraArgs is split shell-style: double or single quotes keep inner spaces and are
        // removed. {revision} has no value here and becomes empty, so the quoted part ends up as
        // "Oak ".
        r.extraArgs = "--title \"Big World\" --who='{name} {revision}' --port {port}";
        assertEquals(List.of("--title", "Big World", "--who=Oak ", "--port", "43594"), tail(LaunchCommand.build(r)));
    }

    /** The program arguments, after the jar. */
    private static List<String> tail(List<String> command) {
        // indexOf finds the first occurrence of the jar path. In main mode, what follows it starts
        // with the main class.
        return command.subList(command.indexOf(JAR) + 1, command.size());
    }
}
