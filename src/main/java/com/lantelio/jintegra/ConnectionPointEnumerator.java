/*
 * Adapter that serves IEnumConnections by forwarding to the owning ConnectionPointProxy. The IPID
 * is the key of a separate cursor over that proxy's registered dispatches.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/**
 * Serves IEnumConnections for a connection point: each IPID it is exported under
 * walks the connection point's sinks separately.
 */
final class ConnectionPointEnumerator
{
  private final ConnectionPointProxy connectionPoint;

  ConnectionPointEnumerator(ConnectionPointProxy connectionPoint)
  {
    this.connectionPoint = connectionPoint;
  }

  /** Fills the next cookies and sink references for the enumerator at ipid; returns how many. */
  int next(Uuid ipid, long[] cookies, StdObjRef[] sinks) throws IOException
  {
    return connectionPoint.enumerateRefs(ipid, cookies, sinks);
  }

  /**
   * Forgets this IPID's cursor, so a later next under the same IPID starts again from the first
   * sink.
   */
  void release(Uuid ipid)
  {
    connectionPoint.resetEnumerator(ipid);
  }
}
