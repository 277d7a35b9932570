/*
 * Tests the ITMAGENT_SET_CONFIG stored procedure against a copy of the stub agent home under
 * stubs/sqllib, driving it through call() with a host, port and action code and reading back its
 * single result code. Before each test, the whole tree is copied into a fresh temporary directory,
 * so files the tests rewrite, move or delete never leak between tests. Assertions then inspect the
 * kudenv K file, config/ud.config and logs/CandleAgent.log that the procedure and the stub
 * installer classes leave behind.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ITMAGENT_SET_CONFIGTest {
   @TempDir
   Path tmp;
   Path itma;
   Path kudenv;

   // Each test on its own copy of the sample agent home
   @BeforeEach
   void copySampleHome() throws Exception {
      Path source = Paths.get("stubs/sqllib");
      try (Stream<Path> paths = Files.walk(source)) {
         for (Path p : paths.collect(Collectors.toList())) {
            // Files.walk yields each directory before its contents, so copying a directory first
            // creates the empty folder its children need; the source root relativizes to an empty
            // path and becomes tmp/sqllib itself.
            Files.copy(p, tmp.resolve("sqllib").resolve(source.relativize(p).toString()), StandardCopyOption.COPY_ATTRIBUTES);
         }
      }
      itma = tmp.resolve("sqllib/itma");
      kudenv = itma.resolve("config/.ConfigData/kudenv");
   }

   private int call(String host, int port, int action) throws Exception {
      // One-element array acting as the procedure's out-parameter, where it stores its return
      // code.
      int[] results = new int[1];
      ITMAGENT_SET_CONFIG.iTMAGENT_SET_CONFIG(tmp.resolve("sqllib").toString(), "db2inst1", host, port, "ip.pipe", (short)action, results);
      return results[0];
   }

   private List<String> lines(String file) throws Exception {
      return Files.readAllLines(itma.resolve(file));
   }

   private void writeKudenv(String... recs) throws Exception {
      Files.write(kudenv, Arrays.asList(recs));
   }

   @Test
   void connectWritesTheHostAndRestartsTheAgent() throws Exception {
      writeKudenv("lx8266|HOSTNAME||");
      assertEquals(0, call("tems.example.com", 1918, 0));
      assertTrue(lines("config/.ConfigData/kudenv").containsAll(Arrays.asList("lx8266|HOSTNAME|tems.example.com|", "lx8266|PORTNUMBER|1918|", "lx8266|NETWORKPROTOCOL|ip.pipe|")));
      assertTrue(lines("config/ud.config").containsAll(Arrays.asList("HOSTNAME=tems.example.com", "PORTNUMBER=1918", "NETWORKPROTOCOL=ip.pipe")));
      // Connecting stops and then starts the agent for the instance; disconnecting only stops it.
      assertEquals(Arrays.asList("stop ud db2inst1", "start ud db2inst1"), lines("logs/CandleAgent.log"));
      // Repeating a connect to the same host gives 1501, while connecting to another host gives
      // -1502.
      assertEquals(1501, call("tems.example.com", 1918, 0));
      assertEquals(-1502, call("other.example.com", 1918, 0));
   }

   @Test
   void disconnectClearsTheHostOnlyWhenItMatches() throws Exception {
      writeKudenv("lx8266|HOSTNAME|tems.example.com|", "lx8266|PORTNUMBER|1918|");
      // Disconnect refuses with -1506 unless both host and port match the recorded ones.
      assertEquals(-1506, call("other.example.com", 1918, 1));
      assertEquals(-1506, call("tems.example.com", 1919, 1));
      assertEquals(0, call("tems.example.com", 1918, 1));
      assertTrue(lines("config/.ConfigData/kudenv").contains("lx8266|HOSTNAME||"));
      assertEquals(Arrays.asList("stop ud db2inst1"), lines("logs/CandleAgent.log"));
      assertEquals(1505, call("tems.example.com", 1918, 1));

      writeKudenv("lx8266|HOSTNAME|tems.example.com|", "lx8266|PORTNUMBER|1918|");
      // A null host with port 0 disconnects whatever host is recorded.
      assertEquals(0, call(null, 0, 1));
      assertTrue(lines("config/.ConfigData/kudenv").contains("lx8266|HOSTNAME||"));
   }

   @Test
   void unknownActionIsRefused() throws Exception {
      assertEquals(-1504, call("tems.example.com", 1918, 7));
   }

   @Test
   void runtimeVariablesAreTheEnvironmentWithTheOverride() {
      List<String> env = Arrays.asList(ITMAGENT_SET_CONFIG.getRuntimeVariables());
      assertTrue(env.contains("PATH=" + System.getenv("PATH")));
      assertTrue(env.contains("KUD_MON_SWITCH_OVERRIDE=yes"));
   }

   @Test
   void aSixtyFourBitSiblingKeyIsPreferred() throws Exception {
      // With only the lx8263 JRE directory, connect fails with -1503 until an lx8266 directory
      // exists directly under itma.
      Files.move(itma.resolve("JRE/lx8266"), itma.resolve("JRE/lx8263"));
      assertEquals(-1503, call("tems.example.com", 1918, 0));
      Files.createDirectory(itma.resolve("lx8266"));
      assertEquals(0, call("tems.example.com", 1918, 0));
   }

   @Test
   void failuresGiveTheirCodes() throws Exception {
      Files.delete(itma.resolve("bin/CandleAgent"));
      assertEquals(-1500, call("tems.example.com", 1918, 0));

      writeKudenv("lx8266|HOSTNAME|tems.example.com|", "lx8266|PORTNUMBER|x|");
      assertEquals(-1503, call("tems.example.com", 1918, 1));
      Files.delete(kudenv);
      assertEquals(-1503, call("tems.example.com", 1918, 0));
      Files.move(itma.resolve("JRE"), tmp.resolve("JRE"));
      // Without the JRE tree, even an unknown action gives -1503 rather than -1504, so that check
      // runs before the action is validated.
      assertEquals(-1503, call("tems.example.com", 1918, 7));
   }
}
