package com.zalroren.esb.socket;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.message.common.Header;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The NullHeader is used when a message has no header. This occurs when the
 * messages are handled by an external message format. I.e. are just passed
 * as the length/payload.
 * 
 */
public class NullHeader extends Header {
  public static final int NO_LENGTH = 0;

  public int length() {
    return NO_LENGTH;
  }

  public String toString() {
    return "";
  }

  public void writeBytesOn(ByteArrayOutputStream out) {
    DataOutputStream dos = new DataOutputStream(out);
    try {
      dos.flush();
    } catch (IOException e) {
      ResSystem.abnormalExit(e, "The occurrence of this exception is not considered possible");
    } finally {
      try {dos.close(); } catch (IOException e) {}
    }
  }
}
