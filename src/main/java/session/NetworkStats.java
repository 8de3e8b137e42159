/*
 * Holds one immutable reading of the session's network figures and renders it as a single line of
 * text.
 */
package session;

/**
 * Network quality of the session as the engine reports it; status 3 means unstable.
 */
public final class NetworkStats {
   public final int status;
   public final double latencyMs;
   public final double jitterMs;
   public final double lossRate;
   public final int rxKbps;

   public NetworkStats(int status, double latencyMs, double jitterMs, double lossRate, int rxKbps) {
      this.status = status;
      this.latencyMs = latencyMs;
      this.jitterMs = jitterMs;
      this.lossRate = lossRate;
      this.rxKbps = rxKbps;
   }

   @Override
   public String toString() {
      // For example, status 3, latency 40.5, jitter 2.0, loss 0.01 and rx 800 give "status 3
      // latency 40.5 ms jitter 2.0 ms loss 0.01 rx 800 kbps".
      return "status " + status + " latency " + latencyMs + " ms jitter " + jitterMs + " ms loss " + lossRate
               + " rx " + rxKbps + " kbps";
   }
}
