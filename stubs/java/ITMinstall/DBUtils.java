// Replaces the agent installer's library (ITMinstall), which no registry serves: the K file records (KEY|NAME|VALUE|) of one architecture key.
package ITMinstall;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class DBUtils {
   private Vector recs;
   private Hashtable hostDB = new Hashtable();

   public DBUtils(String agentKey, Vector recs) {
      this.recs = recs;
      for(int i = 0; i < recs.size(); ++i) {
         String[] fields = ((String)recs.get(i)).split("\\|", -1);
         if (fields.length > 2 && fields[0].equals(agentKey)) {
            hostDB.put(fields[1], fields[2]);
         }
      }
   }

   public boolean dbOK() {
      return !hostDB.isEmpty();
   }

   public String ReadValue(String name) {
      return (String)hostDB.get(name);
   }

   public Hashtable getHostDB() {
      return (Hashtable)hostDB.clone();
   }

   // All records, with those of the key replaced by the properties
   public Vector createKpcenvRecs(String key, Hashtable props) {
      Vector newRecs = new Vector();
      for(int i = 0; i < recs.size(); ++i) {
         if (!((String)recs.get(i)).startsWith(key + "|")) {
            newRecs.add(recs.get(i));
         }
      }

      for(Enumeration names = props.keys(); names.hasMoreElements();) {
         Object name = names.nextElement();
         newRecs.add(key + "|" + name + "|" + props.get(name) + "|");
      }

      return newRecs;
   }
}
