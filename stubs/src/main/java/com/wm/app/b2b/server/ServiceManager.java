// Stand-in of the IS 6.0 service manager, not the real class: just enough to run the profiler.
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.data.IData;

public class ServiceManager {
   public void invoke(BaseService i_service, IData i_pipeline, boolean i_validate) {
      InvokeManager.getDefault().invoke(i_service, i_pipeline, i_validate, new AuditRuntimeInfo());
   }
}
