/*
 * Holds an operation's outcome: a success flag, an int and a string value, and an error code with
 * message. All five are set together by setResult; defaults are false, zero and null.
 */
package com.evrofen.lib326;

public class ResultPak {
	  private boolean result = false;
	  private int iValue = 0;
	  private String sValue = null;
	  private int retCd = 0;
	  private String retMsg = null;
	  
	  public ResultPak(){
	  }
	  
	  public void setResult(boolean mResult,int mInt,String mStr,int mCd,String mMsg){
		  result = mResult;
		  iValue = mInt;
		  sValue = mStr;
		  retCd	= mCd;
		  retMsg = mMsg;
	  }
	  
	  public boolean result(){
		  return result;
	  }
	  
	  public String getString(){
		  return sValue;
	  }
	  
	  public int getInt(){
		  return iValue;
	  }
	  
	  public int getErrCd(){
		  return retCd;
	  }
	  
	  public String getErrMsg(){
		  return retMsg;
	  }
}
