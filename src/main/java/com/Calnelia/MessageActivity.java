/*
 * Lets a user type a message and send it to the server as a GET request. Submit builds the title,
 * contact fields and query string, skips a repeat of the last sent text, and fetches on a worker
 * thread. The reply comes back through handler to getResult, which shows a toast and clears the
 * repeat guard on failure.
 */
package com.Calnelia;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class MessageActivity extends ActionBarActivity {
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        ActionBar mActionBar = getSupportActionBar();         
        // Shows a back arrow titled with R.string.back instead of a logo. onOptionsItemSelected
        // closes the screen when it is pressed.
        if(mActionBar!=null)
        {
        	mActionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bluebar));
        	mActionBar.setTitle(R.string.back);
        	mActionBar.setDisplayHomeAsUpEnabled(true);//取代原本的logo
        	mActionBar.setDisplayShowHomeEnabled(true);
        	mActionBar.setDisplayUseLogoEnabled(false);
        	mActionBar.setIcon(null);
        	mActionBar.setLogo(null);        	
        }
        Log.i("comic","imei:"+wx.getImei (this));
        initView();
    }
	
	void initView()
	{
		final EditText editText = (EditText) findViewById(R.id.commenttext);
		editText.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        // Clicking clears the field only while it still holds the placeholder text.
		        if (editText.getText().toString().equals(getResources().getString(R.string.commenttext)))
		        {
		        	editText.setText("");
		        }
		    }
		});
		
        final Button button = (Button) findViewById(R.id.commentbt);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Submit();
            }
        });		        
	}
	
	/**
	 * Last content sent. Equal content is not sent again unless getResult cleared this after a
	 * failure.
	 */
	String sendText = "";
	void Submit()
	{
		EditText editText = (EditText) findViewById(R.id.commenttext);
        String cont=editText.getText().toString();
        // Empty input, or text still starting with the placeholder, sends nothing.
        if (cont.isEmpty() || cont.startsWith(getResources().getString(R.string.commenttext))) return;
        String title = cont;
        // Text over 15 characters gets a 10-character title; shorter text is its own title. So 20
        // characters give the first 10, and 12 give all 12.
        if (cont.length() > 15) title = cont.substring(0, 10);
		try {
			// Text passes through wx.j2f and is then percent-encoded as Big5. If Big5 is
			// unsupported, the text goes out unencoded.
			title = URLEncoder.encode(wx.j2f(title),"big5");
			cont = URLEncoder.encode(wx.j2f(cont),"big5");
		} catch (UnsupportedEncodingException e) {
		}
		
		String ver="1.0";
		try{
			PackageInfo packageInfo=getPackageManager().getPackageInfo(getPackageName(),0);
			ver=packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		String user = wx.getSetting(this, "User");
		String name = "Android"+ver;
		String uid="";
		// The default email is user@, then the package name with .com removed, the version name
		// and .com.
		String email= "user@"+wx.getPackageName(this).replace(".com", "")+ver+".com"; 
		if(user!=null && !user.isEmpty()) 
		{
			  // From the pipe-separated User setting, field 2 is the user id and field 3 the email
			  // name. With fewer than four fields the email starts with @.
			  String[] sp=user.split("\\|");
			  if (sp.length>2) uid=sp[2].trim();
			  email = sp.length>3 ? sp[3].trim() : "";
			  		  email=""+email+"@"+wx.getPackageName(this).replace(".com", "")+ver+".com";  
		}

		// The OS version is added after encoding, so it is part of both the repeat check and the
		// query.
		cont+= " - Android"+Build.VERSION.RELEASE;
		
		final String url = wx.baseUrl+"/msg/msgedit.aspx?submit=1&userid=10000&fuserid="+Uri.encode(uid)+"&email="+Uri.encode(email)+"&title="+title+"&content="+cont;
		// Compares the full content string, so sending the same text again only shows the
		// already-sent toast.
		if(sendText.equals(cont)){
			Toast toast = Toast.makeText(this, R.string.commented, Toast.LENGTH_LONG); 
            toast.setGravity(Gravity.CENTER, 0, 0); 
            toast.show(); 

		}
		else{
			sendText = cont;
	        new Thread() {
	            public void run() {
	            	 Message msg = new Message();  
	                 msg.what = 1;  
	                 // Runs off the main thread, where Android forbids network access. The reply
	                 // reaches getResult through handler as message 1.
	                 msg.obj = wx.geturl(url);
	                 handler.sendMessage(msg); 
	            }
	        }.start();     
		}
	}
	
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg)
        {
            if(msg.what == 1)getResult((String)msg.obj);
        }
    };    

	void getResult(String str)
	{
		String msg = "";
		// Success means the reply contains |ok|. Anything else counts as failure.
		if (str.indexOf("|ok|")>=0)
		{
           msg = getResources().getString(R.string.commentok);
		}
		else {
	       msg = getResources().getString(R.string.commentfail);
	       // a send that failed can be tried again
	       sendText = "";
		}	
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG); 
        toast.setGravity(Gravity.CENTER, 0, 0); 
        toast.show(); 
	}
	
	/**
	 * Reads the whole response as text, joining lines without separators.
	 */
	String getInfo(String httpUrl) throws IOException{
		String result="";
		URL url = new URL(httpUrl);
		HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		InputStreamReader in = new InputStreamReader(connection.getInputStream());
		BufferedReader bufr = new BufferedReader(in);
		String line = null;
		try {
			while((line = bufr.readLine())!=null){
				result += line;
			}
		} finally {
			bufr.close();
			connection.disconnect();
		}
		return result;
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's back arrow closes this screen.
		if(item.getItemId() == android.R.id.home) finish();
	    return super.onOptionsItemSelected(item);
	}
	
}
