package it.mimedex.iriday;

import java.util.HashSet;

public enum NavigationMode {

   /**
    * Ids are matched against setting values, so they carry meaning outside the enum. 7 is not
    * used.
    */
   PRODUCTION_ORDERS(0), PRODUCTION_ORDERS_TO_ARTICLE_STAGES(1),
   ARTICLES(2), ARTICLE_STAGES(3),
   CUSTOMERS(4), CUSTOMERS_TO_ARTICLE_STAGES(5), CUSTOMERS_TO_ARTICLES(6), CUSTOMER_ORDERS(8),
   CUSTOMERS_TO_PRODUCTION_ORDERS_TO_ARTICLE_STAGES(9),
   ORDER_GROUPS_TO_ARTICLE_STAGES(10),
   CUSTOMER_ORDERS_TO_PRODUCTION_ORDERS_TO_ARTICLE_STAGES(11);

   /**
    * Must stay declared before the static block, which fills it when the class loads.
    */
   private static HashSet<Integer> possibleIds = new HashSet<>();

   static {
      for (NavigationMode mode : NavigationMode.values()) {
         possibleIds.add(mode.id);
      }
   }

   private static final String tag = DebugUtils.makeLogTag("NavigationEnum");
   public static final NavigationMode DEFAULT = ARTICLE_STAGES;
   private int id;

   NavigationMode(int id) {
      this.id = id;
   }

   /**
    * Unknown ids map to DEFAULT, which is ARTICLE_STAGES (id 3).
    */
   public static NavigationMode getEnum(int id) {
      if (!isPossibleId(id)) {
         return DEFAULT;
      }
      for (NavigationMode mode : NavigationMode.values()) {
         if (mode.getId() == id) {
            return mode;
         }
      }
      return DEFAULT;
   }

   public static boolean isPossibleId(int id) {
      return possibleIds.contains(id);
   }

   public int getId() {
      return id;
   }

   public boolean passThroughOrderGroups() {
      return this == ORDER_GROUPS_TO_ARTICLE_STAGES;
   }
}
