// Stand-in of the integration server's invoke manager, not the real class: just enough to run the profiler.
package com.wm.app.b2b.server.invoke;

import com.wm.app.b2b.server.AuditRuntimeInfo;
import com.wm.app.b2b.server.BaseService;
import com.wm.data.IData;

public class InvokeManager {
   private static final InvokeManager DEFAULT = new InvokeManager();

   public static InvokeManager getDefault() {
      return DEFAULT;
   }

   /**
    * Runs the service: a name of the form folder:name is accepted and written to the pipeline.
    */
   public void invoke(BaseService i_service, IData i_pipeline, boolean i_validate, AuditRuntimeInfo i_auditInfo) {
      if (i_service.getName().indexOf(':') <= 0)
         throw new IllegalArgumentException("No such service: " + i_service.getName());
      i_pipeline.put("service", i_service.getName());
   }
}
