// Stand-in of the integration server's pipeline, not the real class: just enough to run the profiler.
package com.wm.data;

import java.util.HashMap;
import java.util.Map;

public class IData {
   private final Map m_values = new HashMap();

   public void put(String i_key, Object i_value) {
      m_values.put(i_key, i_value);
   }

   public Object get(String i_key) {
      return m_values.get(i_key);
   }
}
