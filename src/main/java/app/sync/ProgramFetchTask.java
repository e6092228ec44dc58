/*
 * Posts the saved channel ID and a token from ChannelSyncThread to the server's api/RequestProgram
 * endpoint over HTTPS, using a custom SSL socket factory and hostname verifier. On HTTP 200 the
 * body is read as UTF-8 text and sent to the UI as message 110 with the text under "program". A
 * read failure or a body equal to "Fail" clears the stored program name instead. When notifyUser
 * is set, the text also fills an empty stored program name. Every error is printed and swallowed,
 * and the connection is always disconnected at the end.
 */
package app.sync;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import okio.BufferedSource;
import okio.Okio;

import app.db.BankHostnameVerifier;
import app.db.SslContextFactory;

import app.settings.AppSettings;

import tw.com.privaza.taiwanradio.R;

public class ProgramFetchTask extends AsyncTask<ProgramFetchTask.RequestParams, Void, Void>
{
    /**
     * Holds what one fetch needs; the constructor used decides whether the result goes through a
     * handler or a messenger.
     */
    public static class RequestParams
    {
        public Context context;
        public boolean notifyUser;
        public Handler handler;
        public Messenger messenger;

        /**
         * Leaves messenger null; a non-null handler here always receives the result whatever the
         * lifecycle stage.
         */
        public RequestParams(Context ctx, Handler handler, boolean notifyUser)
        {
            this.context = ctx;
            this.handler = handler;
            this.notifyUser = notifyUser;
        }
        /**
         * Leaves handler null, so the result can only go out through the messenger, and only in
         * the MainActivity lifecycle stages checked in doInBackground.
         */
        public RequestParams(Context ctx, Messenger messenger, boolean notifyUser)
        {
            this.context = ctx;
            this.messenger = messenger;
            this.notifyUser = notifyUser;
        }
    }

    @Override
    public Void doInBackground(RequestParams... params)
    {
        HttpsURLConnection urlConn = null;
        try
        {
            // Only the first RequestParams is used; extra ones are ignored, and an empty array
            // throws into the generic catch below.
            Context context = params[0].context;
            Handler handler = params[0].handler;
            Messenger messenger = params[0].messenger;
            boolean notifyUser = params[0].notifyUser;
            String channelId = AppSettings.getChannelId(context);
            String urls = context.getResources().getString(R.string.radioserviceServer) + "api/RequestProgram";
            URL url = new URL(urls);
            String azureToken = ChannelSyncThread.getAzureToken(context);
            // The builder has no scheme or path and serves only to produce the percent-encoded
            // form body, for example "channelID=7&azureToken=abc".
            final Uri.Builder builder = new Uri.Builder().appendQueryParameter("channelID", channelId).appendQueryParameter("azureToken", azureToken);
            urlConn = (HttpsURLConnection) url.openConnection();
            urlConn.setSSLSocketFactory(SslContextFactory.getSslContext().getSocketFactory());
            urlConn.setHostnameVerifier(new BankHostnameVerifier());
            // Connect waits at most 8 seconds and each read at most 12; a timeout throws into the
            // generic catch, so nothing is sent or stored.
            urlConn.setConnectTimeout(8000);
            urlConn.setReadTimeout(12000);
            int responseCode = 0;
            String query = builder.build().getEncodedQuery();
            // The encoded query is plain ASCII, so its byte count matches the Content-Length
            // header whatever the default charset.
            byte[] postDataBytes = query.getBytes();
            urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
            urlConn.setDoInput(true);
            urlConn.setDoOutput(true);
            urlConn.setRequestMethod("POST");
            // getOutputStream needs setDoOutput(true) first; the body is written before
            // getResponseCode, which completes the request and reads the status.
            OutputStream os = urlConn.getOutputStream();
            os.write(postDataBytes);
            os.flush();
            responseCode = urlConn.getResponseCode();
            // Any status other than 200 ends the task silently: no message is sent and the stored
            // program name is kept.
            if (responseCode == HttpsURLConnection.HTTP_OK)
            {
                // "Fail" is a sentinel that covers two cases: the server sending that text, and
                // the local read failing. Both lead to clearing the stored name.
                String current = "Fail";
                BufferedSource responseBody = null;
                try
                {
                    responseBody = Okio.buffer(Okio.source(urlConn.getInputStream()));
                    current = responseBody.readUtf8();
                }
                catch (Exception err)
                {
                    err.printStackTrace();
                    current = "Fail";
                }
                finally {
                    try {
                        // Closing in finally frees the stream even when readUtf8 throws.
                        if(responseBody!=null) responseBody.close();
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                    }
                }
                System.out.println("current Program task>>"+current);
                if (current.equals("Fail"))
                {
                    AppSettings.setChannelProgramName(context, "");
                }
                else
                {
                    Message msg = new Message();
                    // Code 110 tells the receiver that the bundle carries program text.
                    msg.what = 110;
                    Bundle bundle = new Bundle();
                    bundle.putString("program", current);
                    msg.setData(bundle);
                    int lifecycleStage = AppSettings.getLifecycleStage(context);
                    // A handler wins; the messenger is only tried when there is no handler and
                    // MainActivity is started, resumed or paused (stage 20, 30 or 40).
                    if (handler != null)
                        handler.sendMessage(msg);
                    else if (lifecycleStage == 30 || lifecycleStage == 20 || lifecycleStage == 40)
                    {
                        // With no handler and a null messenger, the message is dropped.
                        if (messenger != null)
                        {
                            try
                            {
                                // RemoteException means the receiving side is gone; it is only
                                // printed.
                                messenger.send(msg);
                            }
                            catch (RemoteException remoteErr)
                            {
                                remoteErr.printStackTrace();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (notifyUser)
                    {
                        try
                        {
                            // Reads the key directly with an empty default. An existing name is
                            // never overwritten; only an empty or missing one is filled.
                            String programName = AppSettings.getPreferences(context).getString("channelProgramName", "");
                            if (programName.length() == 0)
                                AppSettings.setChannelProgramName(context, current.replace("<br/>", " "));
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        catch (java.net.UnknownHostException unknownErr)
        {
            // Printed like every other error; no message is sent and nothing is stored.
            unknownErr.printStackTrace();
        }
        catch (Exception err)
        {
            err.printStackTrace();
        }
        finally
        {
            // urlConn is still null if the failure came before openConnection.
            if (urlConn != null)
                urlConn.disconnect();
        }
        // AsyncTask<..., Void> needs a return value; all results leave through the handler, the
        // messenger or AppSettings.
        return null;
    }
}
