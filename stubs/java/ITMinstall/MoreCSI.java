// Replaces the agent installer's library (ITMinstall), which no registry serves: reads and writes a K file, one record a line.
package ITMinstall;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

public class MoreCSI {
   public static Vector getBigKFile(String path) {
      try {
         return new Vector(Files.readAllLines(Paths.get(path)));
      } catch (IOException e) {
         return null;
      }
   }

   public static void createBigKFile(String path, Vector recs) throws IOException {
      Files.write(Paths.get(path), recs);
   }
}
