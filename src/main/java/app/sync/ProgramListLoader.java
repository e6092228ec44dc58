/*
 * Downloads the channel's program-list page with a GET that carries ChannelID and a fixed VerCode.
 * It then sends message 401 to MainActivity and opens WebViewActivity with the downloaded text. A
 * failed download is only printed, so the activity still opens with an empty page string.
 */
package app.sync;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.net.URL;

import okio.BufferedSource;
import okio.Okio;

import tw.com.privaza.taiwanradio.MainActivity;
import tw.com.privaza.taiwanradio.R;
import tw.com.privaza.taiwanradio.WebViewActivity;

public class ProgramListLoader extends Thread
{
    public Context context = null;
    public String channelId = null;

    public ProgramListLoader(Context ctx, String channelId)
	{
        this.context = ctx;
        this.channelId = channelId;
	}
    
	public void run()
	{
        // channelId is added to the query without encoding.
        String urls =  this.context.getResources().getString(R.string.radioserviceServer) + "getChannelProgramList.aspx?ChannelID=" + this.channelId + "&VerCode=3.0.0";
        try
        {
            URL url = new URL(urls);
            String htmlDoc = "";
            {
                BufferedSource responseBody = null;
                try
                {
                    responseBody = Okio.buffer(Okio.source(url.openStream()));
                    htmlDoc = responseBody.readUtf8();
                }
                catch (Exception err)
                {
                    err.printStackTrace();
                }
                finally {
                    try {
                        if(responseBody!=null)
                        {
                            responseBody.close();
                        }
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                    }

                }

            }

            // Sent after every download attempt, whether it worked or not.
            MainActivity.sendHandlerMessage(401);

            //跳轉頁面
            
            Intent intent = new Intent();
            // NEW_TASK because the context need not be an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClass(this.context, WebViewActivity.class);
            // The "url" extra carries the page's text itself, not an address.
            intent.putExtra("url", htmlDoc);
            // Runs on this worker thread; any failure in the intent or in startActivity is printed
            // by the catch below.
            this.context.startActivity(intent);
        }
        catch (Exception err)
        {
            err.printStackTrace();
        }
    }
}
