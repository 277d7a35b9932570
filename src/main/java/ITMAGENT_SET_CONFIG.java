/*
 * Configures the agent with product code ud to use a given host, port and the ip.pipe protocol, or
 * clears that host, and reports the outcome as a numeric code in results[0]. The entry method
 * finds the install directory and an architecture key from the JRE folder, then loads the kudenv
 * records into DBUtils. For a connect or disconnect request it rewrites the record file and the
 * agent configuration, stops the agent, and restarts it only when connecting. The key is kept in a
 * static field that the update and stop helpers read, so the entry method must set it before they
 * run.
 */
import ITMinstall.AgentConfig;
import ITMinstall.CandleAgent;
import ITMinstall.DBUtils;
import ITMinstall.MoreCSI;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class ITMAGENT_SET_CONFIG {
   private static final String DB2_AGENT_PRODUCT_CODE = "ud";
   private static final String HOST_NAME_PROPERTY_TEXT = "HOSTNAME";
   private static final String PORT_NUMBER_PROPERTY_TEXT = "PORTNUMBER";
   private static final String NETWORK_PROTOCOL_PROPERTY_TEXT = "NETWORKPROTOCOL";
   private static final String NETWORK_PROTOCOL_TCPIP_VALUE = "ip.pipe";
   /**
    * Set on each entry call from the JRE directory listing, where empty means no architecture was
    * found; updateConfigurationFiles and stopAgent read it, so it always holds the value from the
    * latest call.
    */
   private static String DB2_AGENT_CONFIGURATION_KEY = "";

   /**
    * Writes exactly one status into results[0], so results needs at least one element. Action 0
    * connects, action 1 disconnects, and any other value gives -1504. A missing architecture key
    * or unusable config gives -1503 before anything is changed.
    */
   public static void iTMAGENT_SET_CONFIG(String itm_dir, String iname, String host, int port, String protocol, short action, int[] results) throws Exception {
      String itma_dir = itm_dir + "/itma";
      String config_path = itma_dir + "/config/.ConfigData/" + "kudenv";
      DB2_AGENT_CONFIGURATION_KEY = getAgentConfigurationKey(itma_dir);
      if (DB2_AGENT_CONFIGURATION_KEY.equals("")) {
         results[0] = -1503;
      } else {
         CandleAgent.CandleHome = itma_dir;
         DBUtils dbUtils;
         String oldPortText;
         String oldHost;
         int oldPort;
         switch(action) {
         case 0:
            dbUtils = getDBUtils(config_path, DB2_AGENT_CONFIGURATION_KEY);
            if (dbUtils == null) {
               results[0] = -1503;
            } else {
               oldHost = dbUtils.ReadValue(HOST_NAME_PROPERTY_TEXT);
               // An already configured host is never overwritten: the same host gives 1501 and a
               // different one gives -1502, whatever the port.
               if (oldHost != null && !oldHost.equals("")) {
                  if (oldHost.equals(host)) {
                     results[0] = 1501;
                  } else {
                     results[0] = -1502;
                  }
               } else {
                  // With no stored host, the current record table is taken and host, port and
                  // protocol are laid over it; the port is stored as decimal text, so 1918 becomes
                  // "1918".
                  Hashtable changeableProperties = dbUtils.getHostDB();
                  changeableProperties.put(HOST_NAME_PROPERTY_TEXT, host);
                  changeableProperties.put(PORT_NUMBER_PROPERTY_TEXT, Integer.toString(port));
                  changeableProperties.put(NETWORK_PROTOCOL_PROPERTY_TEXT, NETWORK_PROTOCOL_TCPIP_VALUE);

                  try {
                     updateConfigurationFiles(itma_dir, config_path, changeableProperties, dbUtils);

                     // Stop failures are ignored, so the start is attempted either way.
                     try {
                        stopAgent(itma_dir, iname);
                     } catch (Exception e) {
                     }

                     // startAgent returns -1 when the start command has not exited with 0 within
                     // its wait window.
                     if (startAgent(itma_dir, iname) == -1) {
                        results[0] = -1500;
                     } else {
                        results[0] = 0;
                     }
                  } catch (Exception e) {
                     // Any failure while writing the records or config, or while launching the
                     // start command, maps to -1500.
                     results[0] = -1500;
                  }
               }
            }
            break;
         case 1:
            dbUtils = getDBUtils(config_path, DB2_AGENT_CONFIGURATION_KEY);
            if (dbUtils == null) {
               results[0] = -1503;
            } else {
               oldHost = dbUtils.ReadValue(HOST_NAME_PROPERTY_TEXT);
               oldPortText = dbUtils.ReadValue(PORT_NUMBER_PROPERTY_TEXT);
               // 0 stands for no stored port; a stored port that is not a number aborts with -1503
               // before any change.
               oldPort = 0;
               if (oldPortText != null && !oldPortText.equals("")) {
                  try {
                     oldPort = Integer.parseInt(oldPortText);
                  } catch (NumberFormatException e) {
                     results[0] = -1503;
                     return;
                  }
               }

               if (oldHost != null && !oldHost.equals("")) {
                  Hashtable changeableProperties;
                  // A null host disconnects unconditionally; otherwise both host and port must
                  // match the stored ones. Example: a stored port of 1918 and a requested port of
                  // 1920 give -1506.
                  if (host == null) {
                     changeableProperties = dbUtils.getHostDB();
                     // Disconnecting writes an empty host name, while the port and protocol stay
                     // as stored.
                     changeableProperties.put(HOST_NAME_PROPERTY_TEXT, "");

                     try {
                        updateConfigurationFiles(itma_dir, config_path, changeableProperties, dbUtils);

                        // After a disconnect the agent is stopped but not restarted; stop errors
                        // are ignored, but update errors give -1500.
                        try {
                           stopAgent(itma_dir, iname);
                        } catch (Exception e) {
                        }
                     } catch (Exception e) {
                        results[0] = -1500;
                        return;
                     }

                     results[0] = 0;
                  } else if (oldHost.equals(host) && oldPort == port) {
                     changeableProperties = dbUtils.getHostDB();
                     changeableProperties.put(HOST_NAME_PROPERTY_TEXT, "");

                     try {
                        updateConfigurationFiles(itma_dir, config_path, changeableProperties, dbUtils);

                        try {
                           stopAgent(itma_dir, iname);
                        } catch (Exception e) {
                        }
                     } catch (Exception e) {
                        results[0] = -1500;
                        return;
                     }

                     results[0] = 0;
                  } else {
                     results[0] = -1506;
                  }
               } else {
                  // No stored host means there is nothing to disconnect, which is reported as
                  // 1505.
                  results[0] = 1505;
               }
            }
            break;
         default:
            results[0] = -1504;
         }

      }
   }

   /**
    * Returns null when the file yields no records or DBUtils reports them unusable; callers turn
    * that into -1503.
    */
   private static DBUtils getDBUtils(String kFilePath, String agentKey) {
      Vector kpcenvRecs = MoreCSI.getBigKFile(kFilePath);
      if (kpcenvRecs != null && !kpcenvRecs.isEmpty()) {
         DBUtils dbUtils = new DBUtils(agentKey, kpcenvRecs);
         return !dbUtils.dbOK() ? null : dbUtils;
      } else {
         return null;
      }
   }

   /**
    * Regenerates the record file at kFilePath from dbUtils merged with the overrides, then passes
    * the same overrides to AgentConfig. The file is written first, so a failure in configureAgent
    * leaves the new file in place.
    */
   private static void updateConfigurationFiles(String candleHomeDir, String kFilePath, Hashtable changeableProperties, DBUtils dbUtils) throws Exception {
      Vector newBigK = dbUtils.createKpcenvRecs(DB2_AGENT_CONFIGURATION_KEY, changeableProperties);
      MoreCSI.createBigKFile(kFilePath, newBigK);
      AgentConfig.configureAgent(candleHomeDir, DB2_AGENT_PRODUCT_CODE, changeableProperties, DB2_AGENT_CONFIGURATION_KEY);
   }

   private static void stopAgent(String itm_home, String iname) throws Exception {
      // Architecture is a static field, and it is set from the shared key before the agent is
      // built.
      CandleAgent.Architecture = DB2_AGENT_CONFIGURATION_KEY;
      CandleAgent agent = new CandleAgent(itm_home, DB2_AGENT_PRODUCT_CODE, iname, null);
      agent.StopAgent();
   }

   /**
    * Launches the start script and polls its exit status; returns 0 only if a poll sees the
    * process exit with 0, otherwise -1.
    */
   private static int startAgent(String itm_home, String iname) throws Exception {
      int finalStatus = -1;
      String command = itm_home + "/bin/CandleAgent -h " + itm_home + " -o " + iname + " start " + DB2_AGENT_PRODUCT_CODE;
      Process process;
      // The captured environment plus the override variable is preferred; if capture fails, the
      // child inherits this JVM's environment without the override.
      String[] env = getRuntimeVariables();
      if (env != null) {
         process = Runtime.getRuntime().exec(command, env);
      } else {
         process = Runtime.getRuntime().exec(command);
      }

      // loopCount stays -1 until a successful exit is seen; 0 ends the loop and becomes the
      // result.
      int loopCount = -1;
      int maxWaitSeconds = 60;
      int sleepInterval = 2000;

      // Poll until the start command exits successfully or the wait time runs out
      for(int i = 0; loopCount != 0 && i < maxWaitSeconds / (sleepInterval / 1000); ++i) {
         // 60 / (2000 / 1000) gives 30 polls two seconds apart, so the wait is about 60 seconds at
         // most. The sleep comes first, so even an immediate success costs two seconds.
         Thread.sleep(sleepInterval);

         try {
            // exitValue throws IllegalThreadStateException while the process is still running, and
            // that is ignored so polling continues. A non-zero exit also keeps polling until the
            // tries run out, and then -1 is returned.
            int exitValue = process.exitValue();
            if (exitValue == 0) {
               loopCount = 0;
            }
         } catch (IllegalThreadStateException e) {
         }
      }

      finalStatus = loopCount;
      return finalStatus;
   }

   // Takes the first JRE architecture directory; a 64-bit variant (trailing '3' replaced by '6') is preferred if installed
   private static String getAgentConfigurationKey(String itm_home) {
      String key = "";
      File fDir = new File(itm_home + "/JRE");
      String[] list = fDir.list();
      if (list != null && list.length > 0) {
         // The first name in the listing is used, and File.list gives no guaranteed order; "" is
         // returned when JRE is absent or empty.
         key = list[0];
         int len = key.length();
         if (key.charAt(len - 1) == '3') {
            StringBuffer update = new StringBuffer(len);

            for(int i = 0; i < len - 1; ++i) {
               update.append(key.charAt(i));
            }

            // Example: "abc3" becomes "abc6", which is returned only if an entry with exactly that
            // name exists directly under itm_home; otherwise the original name is kept.
            update.append('6');
            String key64 = update.toString();
            fDir = new File(itm_home);
            list = fDir.list();
            if (list != null && list.length > 0) {
               for(int i = 0; i < list.length; ++i) {
                  if (key64.equals(list[i])) {
                     return key64;
                  }
               }
            }
         }
      }

      return key;
   }

   /**
    * Captures the current environment as NAME=value lines by running env, or cmd /c SET on
    * Windows, and appends KUD_MON_SWITCH_OVERRIDE=yes for the started agent. Returns null if the
    * command cannot start or its output cannot be read.
    */
   public static String[] getRuntimeVariables() {
      String os_name = System.getProperty("os.name").toLowerCase();
      String command;
      if (os_name != null && os_name.startsWith("windows")) {
         command = "cmd /c SET";
      } else {
         command = "env";
      }

      BufferedReader reader;
      try {
         Process process = Runtime.getRuntime().exec(command);
         InputStreamReader ir = new InputStreamReader(process.getInputStream());
         reader = new BufferedReader(ir);
      } catch (Exception e) {
         return null;
      }

      ArrayList lines = new ArrayList();

      try {
         String line;
         // Reads until the command closes its output stream; the process itself is never waited
         // on.
         while((line = reader.readLine()) != null) {
            lines.add(line);
         }
      } catch (Exception e) {
         return null;
      }

      // Added last, whether or not the captured lines already define it.
      lines.add("KUD_MON_SWITCH_OVERRIDE=yes");

      try {
         reader.close();
      } catch (IOException e) {
      }

      return (String[])lines.toArray(new String[lines.size()]);
   }
}
