package net.renvinia.launcher.core;

/** A signed-in account session as the API handed it out. */
public final class Session {
  public final String username;
  public final String token;
  /** Unix seconds after which the server no longer takes the token. */
  public final double expires;
  /** The device label sent at sign-in. */
  public final String label;

  public Session(String username, String token, double expires, String label) {
    this.username = username;
    this.token = token;
    this.expires = expires;
    this.label = label;
  }
}
