package network;

import java.io.IOException;

public class NetworkErrors {

  /** The server answered with an error status. */
  public static class HttpException extends IOException {
    /**
     * The status the server sent, which the message also carries.
     */
    public final int statusCode;

    public HttpException(int statusCode) {
      super("HTTP " + statusCode);
      this.statusCode = statusCode;
    }
  }
}
