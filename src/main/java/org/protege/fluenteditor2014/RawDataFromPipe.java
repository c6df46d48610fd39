package org.protege.fluenteditor2014;

/**
 * Holds one message read from the pipe: the bytes read, the declared message length and the
 * payload.
 */
public class RawDataFromPipe {

  // Length of the data read from pipe
  public int lenBuffer = 0;
  // How long is the message?
  public int lenData = 0;
  // Content of the message
  public byte[] onto = null;

  public RawDataFromPipe(int _lenBuffer
      , int _lenData
      , byte[] _onto) {
    lenBuffer = _lenBuffer;
    lenData = _lenData;
    onto = _onto;

  }
}
