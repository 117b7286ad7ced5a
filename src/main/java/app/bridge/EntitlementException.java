/*
 * IOException whose reason field holds the server's error code, or connection.
 */
package app.bridge;

import java.io.IOException;

public final class EntitlementException extends IOException {
  public final String reason;
  public EntitlementException(String code) { super("Entitlement request failed"); reason = code; }
}
