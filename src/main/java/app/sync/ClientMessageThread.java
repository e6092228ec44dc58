/*
 * Fetches at most one client message on its own thread and hands it to the UI. run sends the
 * stored ClientMessageID and the first configured country code to the server and reads the whole
 * UTF-8 reply. It stops on the NoClientMessage text; otherwise it takes the first JSON object.
 * That object's SERIAL and Context values go into AppConfig, SERIAL is saved as the new
 * ClientMessageID, and the handler receives message 950.
 */
package app.sync;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import okio.BufferedSource;
import okio.Okio;

import app.db.AppConfig;
import app.settings.AppSettings;

import tw.com.privaza.taiwanradio.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClientMessageThread extends Thread {
	public Context mContext=null;
	public Handler mClientHandler=null;
	public ClientMessageThread(Context ctx,Handler handler) {
		this.mContext=ctx;
		this.mClientHandler=handler;
	}

	@Override
	public void run() {
		String countryList= AppSettings.getCountryCode(mContext);
		// Only the first code of the comma-separated list is sent; for example, "TW,JP" sends TW.
		String firstCountryCode=countryList.split(",")[0];
		String webServiceUrl = mContext.getResources().getString(R.string.radioserviceServer) + "ToClientMessage.aspx?MessageID=" + AppSettings.getPreferences(mContext).getInt("ClientMessageID", 0) + "&CountryCode=" + firstCountryCode;
		try {
			URL url = new URL(webServiceUrl);
			BufferedSource source = null;
			try {
				URLConnection connection = url.openConnection();
				// Waits are bounded at 8 s to connect and 12 s to read; a timeout lands in the
				// catch with nothing stored.
				connection.setConnectTimeout(8000);
				connection.setReadTimeout(12000);   
				source = Okio.buffer(Okio.source(connection.getInputStream()));
				String content=source.readUtf8();
				//ToClientMessage.aspx 有訊息時回傳 JSONArray，沒有時回傳文字 NoClientMessage
				if (content.equals("NoClientMessage")){
					return;
				}
				JSONArray jsonArray=new JSONArray(content);
				JSONObject jsonObj=jsonArray.getJSONObject(0);
				AppConfig.serial= jsonObj.getInt("SERIAL");
				AppConfig.announcement = jsonObj.getString("Context");
				// A missing key makes getString throw after AppConfig is already updated, so the
				// ID is not saved and no message is sent.
				String countryCode=jsonObj.getString("CountryCode");
				String lastUpdated = jsonObj.getString("LST_UPD");
				AppSettings.getPreferences(mContext).put("ClientMessageID", AppConfig.serial);
				if (mClientHandler!=null){
					mClientHandler.sendEmptyMessage(950);
				}

			} catch (Exception e) {
				e.printStackTrace();
				this.interrupt();
			}finally{
				if (source != null) {
					try {
						source.close();
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			this.interrupt();
		}

	
	}	

}
