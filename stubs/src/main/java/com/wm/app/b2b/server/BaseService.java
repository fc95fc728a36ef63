// Stand-in of the integration server's service, not the real class: just enough to run the profiler.
package com.wm.app.b2b.server;

public class BaseService {
   private final String m_name;

   public BaseService(String i_name) {
      m_name = i_name;
   }

   public String getName() {
      return m_name;
   }
}
