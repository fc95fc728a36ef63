// Stand-in of the integration server's audit information, not the real class: just enough to run the profiler.
package com.wm.app.b2b.server;

public class AuditRuntimeInfo {
}
