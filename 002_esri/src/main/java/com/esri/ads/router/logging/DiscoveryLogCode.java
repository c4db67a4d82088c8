/*
 * Implements the discovery LogCode with a fixed message and number. Both are given directly or
 * copied once from an ADSLogCode's message() and value() when constructed.
 */
package com.esri.ads.router.logging;

import com.esri.ads.dialect.logging.ADSLogCode;
import com.esri.arcgis.discovery.logging.LogCode;

public class DiscoveryLogCode implements LogCode
{
  private String msg;
  private int value;

  public DiscoveryLogCode(String msg, int value)
  {
    this.msg = msg;
    this.value = value;
  }

  public DiscoveryLogCode(ADSLogCode iLogCode)
  {
    // Copied at construction, so later setDetails calls on iLogCode do not change this message.
    this.msg = iLogCode.message();
    this.value = iLogCode.value();
  }
  
  public int value()
  {
    return value;
  }

  public String message()
  {
    return msg;
  }
}
