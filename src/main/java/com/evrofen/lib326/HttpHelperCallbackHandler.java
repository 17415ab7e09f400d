/*
 * Splits the Message sent by HttpHelper.onPostExecute into onDone or onFail by its SUCCESS flag,
 * passing STATUS and RESPONSE, then calls onFinally, which does nothing unless overridden.
 */
package com.evrofen.lib326;

import android.os.Handler;
import android.os.Message;

public abstract class HttpHelperCallbackHandler extends Handler {

	public abstract void onDone(final int status, final String response);
	
	public abstract void onFail(final int status, final String response);
	
	public void onFinally(){
		
	}
	public void handleMessage(final Message message){
		boolean isPostSuccess = message.getData().getBoolean("SUCCESS");
		String httpResponse = message.getData().get("RESPONSE").toString();
		int statusCd = message.getData().getInt("STATUS");
		if(isPostSuccess){
			onDone(statusCd, httpResponse);
		}else{
			onFail(statusCd, httpResponse);
		}
		onFinally();
	}
}
