/*
 * Runs one HTTP GET or POST per instance on an AsyncTask background thread with the Apache
 * HttpClient, then reports the result to a UI Handler. Callers configure the request first through
 * the setters (setGet or setPost, params, files, headers, user agent, basic auth, progress
 * dialog), then call execute. onPreExecute shows the optional progress dialog and builds the
 * response handler. doInBackground builds the client, attaches headers and body and runs the
 * request, storing the status code and either a success body or an error message in fields.
 * onPostExecute dismisses the dialog and sends those fields as a Bundle to the callback handler.
 */
package com.evrofen.lib326;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * HTTP通信用ヘルパー
 * API Level 8ではプラットフォーム標準のSSLSocketFactoryを使用し、ホスト名検証を行います
 */
public class HttpHelper extends AsyncTask<Void, Void, Void> {

	public static final String CONTENT_TYPE = "Content-Type";
	public static final String REQUEST_ENCODING = "UTF-8";
	public static final String RESPONSE_ENCODING = "UTF-8";
	public static final String MIME_TEXT_PLAIN = "text/plain";
	public static final String MIME_FROM_ENCODED = "application/x-www-form-urlencoded";
	public static final String MIME_MULTIPART_FORMDATA = "multipart/form-data";
	
    /**
     * Status reported for local failures (encoding, file parts, protocol or I/O errors, an
     * unreadable response body) instead of a server code; it lies outside the range of real HTTP
     * codes.
     */
    private static final int STATUS_EX_ERROR = 991;
    public static final int GET_TYPE = 2;
    public static final int POST_TYPE = 1;
    /**
     * Status reported when the URL cannot be parsed or no request type was set; no request is sent
     * in either case.
     */
    private static final int STATUS_BAD_REQUEST = 400;
    
    private String url = null;
    /**
     * Stays 0 until setGet or setPost is called; doInBackground then takes its default branch and
     * reports STATUS_BAD_REQUEST.
     */
    private int requestType = 0;	  //0-none 1-POST 2-GET
    /**
     * Read only for POST: it chooses how the body is built and, unless it is multipart, is also
     * sent as the Content-Type header.
     */
    private String contentType = null;
    private String userAgent = null;
    private HashMap<String, String> additionalHeaders = null;
    private List <NameValuePair> params = null;
    private List<FileParam> files = null;
    private String user = null;
    private String pass = null;
    private Handler uiHandler = null;
	/**
	 * Built in onPreExecute on the UI thread and used by execRequest; it writes the three response
	 * fields below from the background thread, and onPostExecute reads them afterwards.
	 */
	private ResponseHandler<Void> responseHandler = null;
	/**
	 * A non-null value makes onPostExecute report failure, whatever responseCD holds.
	 */
	private String responseErrorMsg = null;
	private String responseSuccessMsg = null;
	/**
	 * HTTP status from the server, or STATUS_EX_ERROR / STATUS_BAD_REQUEST for local failures.
	 */
	private int responseCD = 0;
	
	protected Activity parentActivity = null;
    
	private ProgressDialog dialog = null;
	private boolean isDialogRequiredFlag = false;
	/**
	 * Tracks whether this helper's dialog is on screen, so onStart never stacks a second dialog
	 * and onPause only dismisses one that it showed.
	 */
	private boolean isDialogShow = false;
	private String dialogMsg = null;
	
    //コンストラクタ
    public HttpHelper(final Activity parent) {
    	this.parentActivity = parent;
    	// The collections start empty, so addParam, addfile and addHeader can be called in any
    	// order before execute.
    	this.params = new ArrayList<NameValuePair>();
        this.files = new ArrayList<FileParam>();
        this.additionalHeaders = new HashMap<String, String>();
    }

    /**
     * GETメソッドを設定します
     * @param gUrl URL
     */
		public void setGet( final String gUrl ) {
        //get only
		        requestType = GET_TYPE;
		        // The URL is stored as given; parameters from addParam are appended as a query
		        // string in doInBackground.
		        url = gUrl;
    }
    
    /**
     * Content-Typeそのままでの 「POST」を送る為のメソッド設定します
     * @param pUrl  URL
     * @param cType Content-Type
     */
		public void setPost( final String pUrl, final String cType ) {
    		requestType = POST_TYPE;
    		contentType = cType;
    		url = pUrl;
    }
    
    /**
     * 「application/x-www-form-urlencoded」としてPOSTを送る為のメソッド設定します
     * 引数の値はエンコードされて送信されます
     * @param pUrl PostするURL
     */
		public void setPost( final String pUrl ) {
    		// Parameters added with addParam are URL-encoded as UTF-8 into the request body.
    		setPost( pUrl, MIME_FROM_ENCODED );
    }
    
    /**
     * 送信先にUser-AgentをHTTPヘッダーに追加
     * @param userAgent User-Agent
     */
		public void setUA( final String userAgent ) {
    		// A null or empty value leaves the client's default User-Agent in place.
    		this.userAgent = userAgent;
    }
    
    /**
     * application/x-www-form-urlencoded形式 POSTのボディーを追加
     * GETの場合はURLに付加できるように追加
     * @param paramName パラメータ名
     * @param paramValue パラメータ値
     */
		public void addParam( final String paramName, final String paramValue ) {
    		// Duplicate names are kept as separate pairs, so each one is sent.
    		params.add(new BasicNameValuePair(paramName, paramValue));
    }
    
    /**
     * application/x-www-form-urlencoded形式 POSTのボディーを一括で追加
     * @param pps
     */
		public void addParamList( final List <NameValuePair> pps ) {
    		// Replaces rather than appends: pairs added earlier are dropped, and because the
    		// caller's list is assigned directly, later addParam calls add to that same list.
    		params = pps;
    }

    /**
     * ファイルアップロードの為のファイル設定
     * file体系のPOSTの場合のみのメソッド
     * mimeTypeの省略はバイナリとみなす
     * charSetの省略は指定なしとする
     * @param paramName パラメータ名
     * @param filePath ファイルパス
     * @param mimeType Content-Type
     * @param charSet Content-Encoding
     */
		public void addfile( final String paramName, final String filePath, final String mimeType, final String charSet ) {
    		// Files are sent only when the POST content type is MIME_MULTIPART_FORMDATA; with any
    		// other type they are ignored.
    		files.add(new FileParam(paramName, filePath, mimeType, charSet));
    }
    
    /**
     * ファイルアップロードの為のファイル設定
     * file体系のPOSTの場合のみのメソッド
     * mimeTypeの省略はバイナリとみなす
     * @param paramName パラメータ名
     * @param filePath ファイルパス
     * @param mimeType Content-Type
     */
		public void addfile( final String paramName, final String filePath, final String mimeType ) {
    		files.add(new FileParam(paramName, filePath, mimeType));
    }
    
    /**
     * ファイルアップロードの為のファイル設定
     * file体系のPOSTの場合のみのメソッド
     * バイナリとみなす
     * charSetの省略は指定なしとする
     * @param paramName パラメータ名
     * @param filePath ファイルパス
     */
		public void addfile( final String paramName, final String filePath ) {
    		files.add(new FileParam(paramName, filePath));
    }
    
    /**
     * ヘッダ定義を追加
     * @param headName ヘッダ名
     * @param headValue ヘッダ値
     */
		public void addHeader( final String headName, final String headValue ) {
    		// A later call with the same name overwrites the earlier value. These headers are not
    		// added when the request already carries a header of that name.
    		additionalHeaders.put(headName,headValue);
    }
    
    /**
     * ベーシック認証ユーザ定義
     * @param user ユーザ
     * @param pass パスワード
     */
		public void setUser( final String user, final String pass ) {
    	// Credentials are registered only when both values are non-null; they are then offered for
    	// any host and realm.
    	this.user = user;
    	this.pass = pass;
    }
   
    /**
     * コールバック
     * @param handler 処理完了時のコールバック
     */
		public void callback( final HttpHelperCallbackHandler handler ) {
        // Receives one Message from onPostExecute with STATUS, SUCCESS and RESPONSE in its data
        // Bundle.
        this.uiHandler = handler;
    }
    
    /**
     * ブロード用ダイアログ必要
     * 
     * @return 必要か否か
     */
		protected boolean isDialogRequired() {
		return isDialogRequiredFlag;
	}
		
    /**
     * ブロード用ダイアログ必要設定
     * 
     * @param flag 必要か否か
     * @param msg ダイアログのメッセージ
     */
		public void setDialogRequired( final boolean flag, final String msg ) {
		this.isDialogRequiredFlag = flag;
		this.dialogMsg = msg;
	}	
	
	/**
	 * 処理開始
	 */
	public void onStart() {
		// isDialogShow keeps a repeated onStart from stacking a second dialog. A finishing
		// Activity is skipped so that no dialog window is attached to an Activity that is going
		// away.
		if (!this.isDialogShow && this.isDialogRequiredFlag) {
			if (!parentActivity.isFinishing()) {
				this.dialog = new ProgressDialog(this.parentActivity);
				this.dialog.setMessage(this.dialogMsg);
				this.dialog.show();
				this.isDialogShow = true;
			}
		}
	}	
	
	/**
	 * 処理停止
	 */
	public void onPause() {
		// Resetting isDialogShow after dismissal lets a later onStart show the dialog again.
		if (this.isDialogShow && this.isDialogRequiredFlag) {
			if (dialog != null) {
				this.dialog.dismiss();
				this.dialog = null;
				this.isDialogShow = false;
			}
		}
	}		

    /**
     * 非同期処理前の処理
     * 各ハンドラーの初期化を行う
     */
	@Override
    protected void onPreExecute() {
        super.onPreExecute();
        onStart();
        // Created here, before doInBackground runs, so execRequest has a handler to pass. It
        // records the status first, then reads the body using the charset from the response's
        // Content-Type.
        responseHandler = new ResponseHandler<Void>() {

            public Void handleResponse(HttpResponse resp) throws IOException {
                StatusLine status = resp.getStatusLine();
                responseCD = status.getStatusCode();
                Log.d("HttpTask", "Response CD:" + responseCD);

                HttpEntity entity = resp.getEntity();
                if (entity != null) {
                    try {
                        // Takes the charset parameter of the response Content-Type, e.g.
                        // "text/html; charset=Shift_JIS" gives Shift_JIS; without the parameter
                        // the result is null.
                        String charset = EntityUtils.getContentCharSet(entity);
                        //Content-Typeにcharsetが無い場合はUTF-8とみなす
                        if (charset == null) {
                            charset = RESPONSE_ENCODING;
                        }
                        responseSuccessMsg = inputStreamToString(entity.getContent(), charset);
                    } catch (IOException exc) {
                        // The message keeps the server's code while responseCD becomes
                        // STATUS_EX_ERROR: a 200 whose body fails mid-read reports STATUS 991 with
                        // "Error - 200 ...".
                        responseErrorMsg = "Error - " + responseCD + " " + exc.getMessage();
                        responseCD = STATUS_EX_ERROR;
                    }
                }else{
                	// A response without an entity, such as a 204 reply, counts as a failure and
                	// uses the reason phrase as its message.
                	responseErrorMsg = "Error - " + responseCD + " " + status.getReasonPhrase();
                }

                return null;

            }
        };
    }
	
    /**
     * 文字列として取り出す
     * @param is 符号化された文字列
     * @param charSet キャラセット
     * @return 文字列
     * @throws IOException
     */
    private static String inputStreamToString(final InputStream is, final String charSet ) throws IOException {
    	// Reads line by line and appends "\n" after each line, so line endings become LF and a
    	// non-empty result always ends with a newline, e.g. "a\r\nb" becomes "a\nb\n"; an empty
    	// body gives "".
    	BufferedReader bfReader = new BufferedReader(new InputStreamReader(is, charSet));
		String line = null;
		StringBuilder strBuffer = new StringBuilder();
		while((line = bfReader.readLine()) != null) {
  			strBuffer.append(line + "\n");
		}
		// Closing the reader also closes the entity's content stream.
		bfReader.close();
  		return strBuffer.toString();
    }

    //非同期処理
    /**
     * 非同期スレッドの処理
     * HTTP通信処理を記述
     */
	@Override
    protected Void doInBackground(final Void... params) {

        //Build for HttpClient
        DefaultHttpClient httpClient;

        // On API 8 only, the client gets an explicit scheme registry (http on port 80, https on
        // 443 through the platform SSLSocketFactory with the browser-compatible hostname
        // verifier), HTTP/1.1 and UTF-8 content charset; if any of these steps throws, the default
        // client is used instead.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO) {
        	try {
        		SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();  
        		sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);  
        		HttpParams paramsSSL = new BasicHttpParams();  
        		HttpProtocolParams.setVersion(paramsSSL, HttpVersion.HTTP_1_1);  
        		HttpProtocolParams.setContentCharset(paramsSSL, HTTP.UTF_8);  
        		SchemeRegistry registry = new SchemeRegistry();  
        		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));  
        		registry.register(new Scheme("https", sf, 443));  
        		ClientConnectionManager ccm = new ThreadSafeClientConnManager(paramsSSL, registry); 
        		httpClient = new DefaultHttpClient(ccm, paramsSSL); 
           } catch (Exception e) {
        	   httpClient = new DefaultHttpClient();
           }
        }else{
       	   // Every other API level uses the default client with its built-in schemes.
       	   httpClient = new DefaultHttpClient();
       }        
        // The finally block shuts down this client's connection manager on every exit, including
        // the early returns below; each task builds its own client.
        try {
            //ベーシック認証
            if( user != null && pass != null )
                httpClient.getCredentialsProvider().setCredentials(
                        AuthScope.ANY, new UsernamePasswordCredentials(user, pass));

            // putAll copies the headers present at this point, so the interceptor sends that
            // snapshot.
            Map<String, String> sendHeaders = new HashMap<String, String>();

            if (additionalHeaders != null && additionalHeaders.size() > 0) {
                sendHeaders.putAll(additionalHeaders);
            }

            if (!TextUtils.isEmpty(userAgent)) {
                httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
            }

            // Multipart is left out because its Content-Type needs the boundary that
            // MultipartEntity generates, and a fixed multipart/form-data value would lack it.
            if (requestType == POST_TYPE && !contentType.equals(MIME_MULTIPART_FORMDATA)) {
                sendHeaders.put(CONTENT_TYPE, contentType);
            }
            if (sendHeaders.size() > 0) {

                //リクエストを添付
                httpClient.addRequestInterceptor(new HttpRequestInterceptor() {

                    public void process(final HttpRequest request,
                            final HttpContext context) throws HttpException, IOException {
                        for (String k : sendHeaders.keySet()) {
                            // A header is added only when the request does not already carry one
                            // of that name, so an existing header keeps its value.
                            if (!request.containsHeader(k)) {
                                request.addHeader(k, sendHeaders.get(k));
                            }
                        }
                    }
                });
            }    		
    		
            switch(requestType)
            {
            //POST
            case POST_TYPE:
                //try to  URL
                URI uri_p;
                try {
                    // An invalid URL stops here with STATUS_BAD_REQUEST and nothing is sent; the
                    // finally block still shuts the client down.
                    uri_p = new URI(url);
                    Log.d("HttpTask", "URL is OK");
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    responseCD = STATUS_BAD_REQUEST;
                    responseErrorMsg = "Error - " + responseCD + " " + e.getMessage();
                    return null;
                }

                //POST
                HttpPost method_p = new HttpPost(uri_p);
                // For MIME_FROM_ENCODED with no params, the POST is sent without a body. Any
                // content type other than the two handled here also gets no entity, only the
                // Content-Type header.
                if( contentType.equals(MIME_FROM_ENCODED) )
                {
                    //テキストは「application/x-www-form-urlencoded」でエンコードする
                    if( this.params != null && this.params.size() > 0 )
                    {
                        try {
                            // Parameters are encoded as UTF-8 form data, e.g. name "q" with value
                            // "a b" becomes "q=a+b".
                            method_p.setEntity(new UrlEncodedFormEntity(this.params, RESPONSE_ENCODING));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            responseCD = STATUS_EX_ERROR;
                            responseErrorMsg = "Error - " + e.getMessage();
                            return null;
                        }
                    }
                }
                else if( contentType.equals(MIME_MULTIPART_FORMDATA))
                {
                    //テキストは「multipart/form-data」でエンコードする
                    MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                    if( this.params != null && this.params.size() > 0 )
                    {
                        try {
                            Iterator<NameValuePair> iter = this.params.iterator();
                            while(iter.hasNext())
                            {
                                NameValuePair nvp = iter.next();
                                // Each text field becomes its own part with an explicit UTF-8
                                // charset, in the order the fields were added.
                                multipartEntity.addPart(nvp.getName(), new StringBody(nvp.getValue(), Charset.forName(RESPONSE_ENCODING)));
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            responseCD = STATUS_EX_ERROR;
                            responseErrorMsg = "Error - " + e.getMessage();
                            return null;
                        }
                    }
                    if( files != null && files.size() > 0 )
                    {
                        try {

                            Iterator<FileParam> iter = files.iterator();
                            while(iter.hasNext())
                            {
                                FileParam fp = iter.next();
                                // File parts follow list order. An empty path is skipped, an empty
                                // mime type uses FileBody's default binary type, and an empty
                                // charset is simply omitted.
                                if( TextUtils.isEmpty(fp.filePath))
                                {
                                    //filePath はnull prohibited
                                    continue;
                                }
                                else if( TextUtils.isEmpty(fp.mimeType))
                                {
                                    //MimeTypeがnullならバイナリデータを仮定
                                    multipartEntity.addPart(fp.paramName, new FileBody(new File(fp.filePath)));
                                }
                                else if( TextUtils.isEmpty(fp.charSet))
                                {
                                    //charSet指定無し
                                    multipartEntity.addPart(fp.paramName, new FileBody(new File(fp.filePath), fp.mimeType));
                                }
                                else
                                {
                                    multipartEntity.addPart(fp.paramName, new FileBody(new File(fp.filePath), fp.mimeType, fp.charSet));
                                }
                            }
                        } catch (Exception e) {
                            // An exception while adding any file part aborts the whole request
                            // with STATUS_EX_ERROR, so nothing is sent.
                            e.printStackTrace();
                            responseCD = STATUS_EX_ERROR;
                            responseErrorMsg = "Error - " + e.getMessage();
                            return null;
                        }
                    }
                    method_p.setEntity(multipartEntity);
                }
                // Runs synchronously on this background thread; responseHandler writes the results
                // into the fields.
                execRequest(httpClient, method_p);
                break;


            //GET
            case GET_TYPE:
                if( this.params != null && this.params.size() > 0 )
                {
                    String query_string = URLEncodedUtils.format(this.params, RESPONSE_ENCODING);
                    if( this.url.indexOf("?") == -1 )
                    {
                        this.url = this.url + "?" + query_string;
                    }else{
                        this.url = this.url + "&" + query_string;
                    }
                }
                //try to  URL
                URI uri_g;
                try {
                    uri_g = new URI(url);
                    Log.d("HttpTask", "URL is OK");
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    responseCD = STATUS_BAD_REQUEST;
                    responseErrorMsg = "Error - " + responseCD + " " + e.getMessage();
                    return null;
                }
                //GET
                HttpGet method_g = new HttpGet(uri_g);
                execRequest( httpClient, method_g );
                break;


            // Reached when neither setGet nor setPost was called, so requestType is still 0.
            default:
                //unknown
                responseCD = STATUS_BAD_REQUEST;
                responseErrorMsg = "Error - " + responseCD + " Unknown Request Type";
                return null;
            }
            
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return null;
    }
    
    /**
     * Shared by POST and GET. Every HTTP status, errors included, reaches responseHandler, while
     * protocol and I/O exceptions such as connection failures become STATUS_EX_ERROR with the
     * exception message.
     */
    private void execRequest( final HttpClient httpClient, final HttpRequestBase method ){
        Log.d("HttpTask", "Start to POST");
        try {
            httpClient.execute(method, responseHandler);
        } catch (ClientProtocolException exc) {
            responseCD = STATUS_EX_ERROR;
            responseErrorMsg = "Error - " + exc.getMessage();
            exc.printStackTrace();
        } catch (IOException exc) {
            responseCD = STATUS_EX_ERROR;
            responseErrorMsg = "Error - " + exc.getMessage();
            exc.printStackTrace();
        }

    }

    /**
     * 送信後の処理
     * 結果のUIへの反映を行う
     */
    @Override
    protected void onPostExecute(final Void result) {

    	// Dismisses the dialog first and then reports; with no callback set, the result is
    	// dropped.
    	onPause();

    	if(uiHandler != null){
    		//成功かどうか判断
        	Bundle bundle = new Bundle();
        	bundle.putInt("STATUS", responseCD);
    		// Success depends only on whether an error message was recorded, not on the status
    		// code: a 404 reply with a body gives SUCCESS true, STATUS 404 and that body as
    		// RESPONSE.
    		if( responseErrorMsg != null ){
    			bundle.putBoolean("SUCCESS" , false);
    			bundle.putString("RESPONSE", responseErrorMsg);
    		}else{
    			bundle.putBoolean("SUCCESS" , true);
    			bundle.putString("RESPONSE", responseSuccessMsg);
    		}
    		// obtainMessage binds the message to uiHandler, so sendMessage delivers it to that
    		// handler's handleMessage on the handler's own thread.
    		Message message = uiHandler.obtainMessage();
    		message.setData(bundle);
    		uiHandler.sendMessage(message);
    	}
        super.onPostExecute(result);
    }

    /*
     *  タスクがキャンセルされた
     */
    @Override
    protected void onCancelled() {
	// Only dismisses the dialog; a cancelled task sends no callback message.
	onPause();
    }

    
        /**
         * Holds one upload part for a multipart POST; a null mimeType or charSet selects a shorter
         * FileBody constructor in doInBackground.
         */
        public final class FileParam {
            private final String paramName;
            private final String filePath;
            private final String mimeType;
            private final String charSet;
            public FileParam( final String pn, final String fp, final String mt, final String cs ){
                this.paramName = pn;
                this.filePath = fp;
                this.mimeType = mt;
                this.charSet = cs;
            }
            public FileParam( final String pn, final String fp, final String mt ){
               this(pn, fp, mt, null);
            }
            public FileParam( final String pn, final String fp ){
                this(pn, fp, null, null);
            }
        }
}
