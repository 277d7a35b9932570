// Replaces the agent installer's library (ITMinstall), which no registry serves: stops the agent with its bin/CandleAgent command.
package ITMinstall;

public class CandleAgent {
   public static String CandleHome;
   public static String Architecture;
   private String candleHome;
   private String pc;
   private String instance;

   public CandleAgent(String candleHome, String pc, String instance, String extra) {
      this.candleHome = candleHome;
      this.pc = pc;
      this.instance = instance;
   }

   public void StopAgent() throws Exception {
      String command = candleHome + "/bin/CandleAgent -h " + candleHome + " -o " + instance + " stop " + pc;
      Runtime.getRuntime().exec(command).waitFor();
   }
}
