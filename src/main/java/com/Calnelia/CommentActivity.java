/*
 * Lets the user send a comment from a text field to a web endpoint and shows whether it was
 * accepted. The send button runs Submit, which builds a GET URL from the comment, a short title,
 * the app version and the stored User setting, then fetches that URL on a new thread. The reply
 * comes back through handler to getResult, which shows a Toast. On failure getResult clears
 * sendText, so the same text can be sent again. sendText is shared between Submit and getResult to
 * block repeated sends of one comment.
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
import android.support.v7.app.AppCompatActivity;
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

public class CommentActivity extends AppCompatActivity {

    /**
     * Last comment handed to a send thread, in the form built for the URL with the version suffix;
     * empty means no comment is blocked.
     */
    String sendText = "";
    String likes = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_comment);
        final ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bluebar));
            bar.setTitle(R.string.back);
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setDisplayShowHomeEnabled(true);
            bar.setDisplayUseLogoEnabled(false);
            bar.setIcon(null);
            bar.setLogo(null);
        }
        initView();

    }
    void initView(){
        final EditText commenttext = (EditText)findViewById(R.id.commenttext);
        commenttext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A tap clears the field only while it still holds the placeholder text from
                // resources, so typed text is kept.
                if(commenttext.getText().toString().equals(getResources().getString(R.string.commenttext)))
                    commenttext.setText("");
            };
        });
        final Button commentbt = (Button)findViewById(R.id.commentbt);
        commentbt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Submit();
            };
        });
    }
    void Submit(){
        EditText commenttext = (EditText)findViewById(R.id.commenttext);
        String comment = commenttext.getText().toString();
        // Empty input, or text that still starts with the placeholder, is not sent.
        if(comment.isEmpty()|| comment.startsWith(getResources().getString(R.string.commenttext)))
            return;

        String title = comment;
        // Titles longer than 15 characters are cut to their first 10: a 20-character comment gets
        // a 10-character title, while a 15-character one is kept whole.
        if(title.length()>15)
            title = title.substring(0,10);
        try {
            // Both parts pass through wx.j2f and are then percent-encoded in Big5 before going
            // into the query string.
            title = URLEncoder.encode(wx.j2f(title), "big5");
            comment = URLEncoder.encode(wx.j2f(comment), "big5");
        }catch (UnsupportedEncodingException ex){
        }
        // Used as the version when the package lookup below fails.
        String version = "1.0";
        try {
            PackageInfo pkInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            version = pkInfo.versionName;
        }catch (PackageManager.NameNotFoundException ex){

        }
        String userid = "";
        String nick = "Android"+version;
        String email ="user@"+wx.getPackageName(this).replace(".com","")+version+".com";
        // The User setting is split on '|': field 2 is the user id and field 3 the nickname. With
        // three or fewer fields the nickname becomes empty, so the email starts with '@'. With no
        // setting, the Android-plus-version defaults stay.
        String userinfo = wx.getSetting(this,"User");
        if (userinfo!=null && !userinfo.isEmpty()){
            String u[] = userinfo.split("\\|");
            if (u.length>2)
                userid=u[2].trim();
            nick = u.length>3 ? u[3].trim() : "";
            email=nick+"@"+wx.getPackageName(this).replace(".com","")+version+".com";
        }
        // The suffix is added after encoding, and sendText is compared against this suffixed
        // value.
        comment = comment +" - Android"+ Build.VERSION.RELEASE;
        final String url = wx.baseUrl+"/msg/msgedit.aspx?submit=1&userid=10000&fuserid="+Uri.encode(userid)+"&email="+Uri.encode(email)+"&title="+title+"&content="+comment;

        // Only the last sent text is remembered, so sending the same comment twice in a row shows
        // a notice and does not send again. A send that failed is forgotten, so it can be retried.
        if(sendText.equals(comment)){
            Toast mes = Toast.makeText(CommentActivity.this, R.string.commented, Toast.LENGTH_LONG);
            mes.setGravity(Gravity.CENTER, 0, 0);
            mes.show();
        }
        else{
            sendText = comment;
            // The fetch runs off the UI thread, and its reply is posted to handler with what=1.
            new Thread() {
                @Override
                public void run() {
                    Message msg=new Message();
                    msg.what=1;
                    msg.obj=wx.geturl(url);
                    handler.sendMessage(msg);
                }
            }.start();
        }
    }
    /**
     * Created along with the activity, so handleMessage runs on that thread and can show Toasts;
     * only what=1 is acted on.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what==1)
                getResult((String)msg.obj);
        }
    };
    void getResult(String x){
        // Any reply containing '|ok|' counts as success, and anything else is shown as a failure.
        if(x.indexOf("|ok|")>=0)
            x=getResources().getString(R.string.commentok);
        else {
            x=getResources().getString(R.string.commentfail);
            sendText="";
        }
        Toast mes=Toast.makeText(CommentActivity.this,x,Toast.LENGTH_LONG);
        mes.setGravity(Gravity.CENTER, 0, 0);
        mes.show();
    }

    String getInfo(String url) throws IOException {
        URL pageUrl = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) pageUrl.openConnection();
        InputStreamReader pageinput = new InputStreamReader(conn.getInputStream());
        BufferedReader in = new BufferedReader(pageinput);
        String x, allx = "";
        while ((x = in.readLine()) != null)
            allx += x;
        return allx;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // The up arrow in the action bar closes this screen.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
