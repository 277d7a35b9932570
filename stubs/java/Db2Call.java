// Stand-in for the DB2 server's CALL of the stored procedure: ITM_DIR INSTANCE HOST PORT PROTOCOL ACTION, the word NULL as HOST for SQL NULL.
public class Db2Call {
   public static void main(String[] args) throws Exception {
      int[] results = new int[1];
      String host = args[2].equals("NULL") ? null : args[2];
      ITMAGENT_SET_CONFIG.iTMAGENT_SET_CONFIG(args[0], args[1], host, Integer.parseInt(args[3]), args[4], Short.parseShort(args[5]), results);
      System.out.println("RESULT = " + results[0]);
   }
}
