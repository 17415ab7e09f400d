/*
 * Adds to the shared API constants an app id, an emergency url and the contact-set numbers 1 to 3
 * that ApiDeleteMyContact.setNo accepts.
 */
package com.minenia.linkle.api;

public interface ApiConfig extends com.minenia.lib.net.ApiConfig
{
  public static final String MINENIA_APPID  = "0008";
  public static final int CD_CELL1          = 1;
  public static final int CD_CELL2          = 2;
  public static final int CD_CELL3          = 3;
  public static final String EMERGENCY_URL  = "";
}
