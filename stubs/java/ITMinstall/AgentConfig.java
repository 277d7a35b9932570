// Replaces the agent installer's library (ITMinstall), which no registry serves: writes the agent's own configuration.
package ITMinstall;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AgentConfig {
   // Replaces <candleHome>/config/<pc>.config with one NAME=VALUE line a property
   public static void configureAgent(String candleHome, String pc, Hashtable props, String key) throws IOException {
      Vector lines = new Vector();
      for(Enumeration names = props.keys(); names.hasMoreElements();) {
         Object name = names.nextElement();
         lines.add(name + "=" + props.get(name));
      }

      Files.write(Paths.get(candleHome, "config", pc + ".config"), lines);
   }
}
