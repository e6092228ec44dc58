/*
 * Searches radio channels on a remote SOAP service and lists the results, letting the user star
 * channels as favourites or pick one to play. A submitted query goes to onQueryTextSubmit, which
 * starts a SearchTask; the query may be typed, restored from the stored keyword when the menu is
 * built, or carried by a search intent. The task's onPostExecute parses the JSON reply and posts
 * the list to ResultHandler, which swaps the activity's channels field and refreshes
 * ChannelAdapter. Star clicks update FavoriteDao and the shared
 * FavoriteListAdapter.favoriteChannels list, then send message 8002 to MainActivity. Choosing a
 * row records its group and child in ChannelExpandableAdapter's static fields, stores it as the
 * current channel in AppSettings, schedules playback and finishes.
 */
package tw.com.privaza.taiwanradio;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import util.ThemeHelper;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.net.ssl.SSLContext;

import app.sync.ChannelExpandableAdapter;
import app.sync.ChannelSyncThread;
import app.sync.FavoriteListAdapter;
import app.db.FavoriteDao;
import app.db.SslContextFactory;
import app.settings.AppSettings;
import net.grandcentrix.tray.AppPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

import tw.com.privaza.taiwanradio.controller.EncryToken;
import tw.com.privaza.taiwanradio.controller.FavoriteChannel;
import tw.com.privaza.taiwanradio.controller.NetworkChangeReceiver;
import tw.com.privaza.taiwanradio.controller.RadioChannel;

public class GlobalSearchActivity extends AppCompatActivity implements SearchView.OnQueryTextListener, AdapterView.OnItemClickListener{
	public ListView listView=null;
	/**
	 * Static, so every instance shares them; filled in onCreate and in onRestoreInstanceState, and
	 * read by lookupName when rows are drawn. The two arrays are matched by index.
	 */
	public static String[] countryNames=null;
    public static String[] countryCodes=null;
    public ChannelAdapter mAdapter=null;
    /**
     * The adapter reads this field on every call. ResultHandler replaces the whole list object
     * rather than filling it, so a reference kept to an earlier list no longer matches what is
     * shown.
     */
    public ArrayList<RadioChannel> channels=new ArrayList<RadioChannel>();
    public SearchView searchView =null;
    /**
     * Set by any star click; onDestroy then sends message 8002 to MainActivity once more.
     */
    public boolean changedFavorite = false;
    public Handler handler =null;
    
    /**
     * Stored as the star icon's tag so that onClick knows the row, the channel and whether this
     * click removes or adds a favourite.
     */
    public static class ChannelTag {
    	public int position;
        public String channelID;
        public String action;//動作為selected ,unselected
        
        public ChannelTag(int pos,String channelID,String action) {
        	this.position=pos;
        	this.channelID=channelID;
        	this.action=action;
        }     
    }
    
    /**
     * Looks up a row's views once when it is inflated; getView keeps it as the row's tag and
     * reuses it when the row is recycled.
     */
    public static class ViewHolder {
 	      public TextView country;
    	  public TextView title;
    	  public TextView subtitle;
    	  public TextView categoryname;
    	  public ImageView favoriteIcon;
    	  
    	  public ViewHolder(View row){
    		country=(TextView) row.findViewById(R.id.textviewCountryName);
  	      	title=(TextView)row.findViewById(R.id.textviewTitle);
  	      	subtitle=(TextView)row.findViewById(R.id.textviewSubTitle);
  	      	categoryname=(TextView)row.findViewById(R.id.textviewCategoryName);
  	      	favoriteIcon=(ImageView)row.findViewById(R.id.imageFavorite);
    	  }
     }
     
    /**
     * Maps a code to the name at the same index by linear search, stopping at the first match; an
     * unknown code is returned unchanged. Example: codes {"TW","JP"}, names {"Taiwan","Japan"}:
     * code "JP" gives "Japan", code "US" gives "US". If codes is null, or names is shorter than
     * codes at the match, the exception is caught and the code comes back as given.
     */
    public static String lookupName(String[] codes, String[] names,String code) {         
         try {
        	 for(int m=0;m<codes.length;m++) {
     			if(codes[m].equals(code)) {
     				code=names[m];     				
     				break;
     			}
     		}
         }
         catch(Exception e) {
        	 e.printStackTrace();
         }
     	    
  	   return code;
     }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
   	 super.onConfigurationChanged(newConfig);
    }
    
	@Override
    public void onCreate(Bundle savedInstanceState){
        ThemeHelper.apply(this);
    	
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_search_results);
        
        listView=(ListView) findViewById(R.id.channelListView);
       
        //國家的名稱與代碼
        Resources resource =getResources();		   
 	    // Both arrays are read in matching order, because lookupName pairs them by index.
 	    countryNames = resource.getStringArray(R.array.countrysName);
 	    countryCodes = resource.getStringArray(R.array.countrysCode);
    	    
    	 ActionBar actionBar = getSupportActionBar();
         // Clears the icon and shows the up arrow; onOptionsItemSelected finishes the activity
         // when it is pressed.
         actionBar.setIcon(0); 
         actionBar.setDisplayShowHomeEnabled(true);
         actionBar.setDisplayHomeAsUpEnabled(true);
         actionBar.setHomeButtonEnabled(true);
         actionBar.setHomeAsUpIndicator(null);
         
         handler=new ResultHandler(this);// receives the results posted by SearchTask, also those of a search intent at start
         
    	 // 在啟動活動的時候也要加上
         handleSearchIntent(getIntent());
        
        // The adapter is created after the intent is handled. A search started there delivers its
        // result through the main looper only after onCreate returns, and by then the adapter
        // exists.
        mAdapter = new ChannelAdapter(getApplicationContext());
    	listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
    }
   
    // 當AndroidManifest.xml配置android:launchMode="singleTop"時，Activity中會觸發該函式。
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
        // 設定成自己    
        setIntent(intent);
        
        // Each later search intent is handled like the first one, so a new query replaces the
        // listed results when its reply arrives.
        handleSearchIntent(intent);
    }    
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	 // Saved so the result list survives recreation without a new search; the list goes into
    	 // the bundle as a Serializable.
    	 outState.putSerializable("channelsTmp",channels);
    	 outState.putStringArray("countrysName",countryNames);
    	 outState.putStringArray("countrysCode",countryCodes);
    	 super.onSaveInstanceState(outState); 
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    	 // Runs after onCreate. Replacing the field is enough, because the adapter reads channels
    	 // on every call.
    	 channels=(ArrayList<RadioChannel>) savedInstanceState.getSerializable("channelsTmp");
    	 countryCodes=savedInstanceState.getStringArray("countrysCode");
    	 countryNames=savedInstanceState.getStringArray("countrysName");
         super.onRestoreInstanceState(savedInstanceState);      
    }

    @Override
    public boolean onCreateOptionsMenu(Menu searchMenu) {
        getMenuInflater().inflate(R.menu.menu_search_results, searchMenu);       
        
        MenuItem searchItem = searchMenu.findItem(R.id.search);
        // Both callbacks return true so the search field may expand and collapse.
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
            	
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
            	
                return true;
            }
        });
        
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) searchMenu.findItem(R.id.search).getActionView();
        	// Takes the searchable configuration registered for this activity's component.
        	searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        	// Typed queries reach onQueryTextSubmit; onQueryTextChange does nothing with them.
        	searchView.setOnQueryTextListener(this);
        	searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);  
        	
        	ImageView closeButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
        	
        	// The close button clears the text, the query and the stored keyword, so the next time
        	// the menu is built no earlier search is run again.
        	closeButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {					
					try {
						EditText searchText = (EditText) findViewById(R.id.search_src_text);
		              	searchText.setText("") ;	    
		              	
		              	searchView.setQuery("",false);
		              		
		              	AppSettings.setGlobalSearchKeyword(getApplicationContext(), "");	
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}			
		      });
        // Opens the search field at once instead of showing only the menu icon.
        searchItem.expandActionView();
        
 	    try {
 	    	AppPreferences preferenceSettings = AppSettings.getPreferences(getApplicationContext());
 	   
            // A stored non-blank keyword is set with submit true, which calls onQueryTextSubmit
            // and repeats the last search; otherwise only the hint is shown. A keyword made only
            // of spaces counts as none.
            String globalSearchKeyword = preferenceSettings.getString("globalSearchKeyword",null); 
            
            if(globalSearchKeyword!=null && globalSearchKeyword.trim().length()>0){
            	searchView.setQuery(globalSearchKeyword,true);          
 	    	} 	   
            else 
                 searchView.setQueryHint(getApplicationContext().getString(R.string.search_hint));
   	    	  	        
 	    } catch (Exception e) {
 	    	e.printStackTrace();
 	    }
 	
        
        return super.onCreateOptionsMenu(searchMenu);
    }
    
    @Override
    public void onDestroy() {
           super.onDestroy();
                  
           try {
        	   // Message 8002 was already sent on each star click. It is sent again here when any
        	   // favourite changed while this activity was open.
        	   if (changedFavorite == true ) {
        		   MainActivity.sendHandlerMessage(8002);
        	   }
		   } catch (Exception e) {			
			   e.printStackTrace();
		   }  
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int actionID = item.getItemId();

        if(actionID == android.R.id.home){
        	finish();
        }
        	
        return super.onOptionsItemSelected(item);
    }
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	    System.out.println("onKeyDown");	    	
            return super.onKeyDown(keyCode, event);               
    }

  
    /**
     * Draws rows from the outer channels field and is the click listener of every row's star icon.
     * It reads and changes FavoriteListAdapter.favoriteChannels, a static list.
     */
    public class ChannelAdapter extends BaseAdapter implements View.OnClickListener{
	    public final LayoutInflater mInflater;
	    public final Context context;	    
    
	    public ChannelAdapter(Context context) {
	    	this.context =context;
	        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	          
	    }
	    
	    @Override
	    public int getCount() {
	        // A null list shows as an empty one.
	        return channels != null ? channels.size() : 0;
	    }

	    @Override
	    public Object getItem(int position) {
	       return channels.get(position);
	    }

	    @Override
	    public long getItemId(int position) {
	        // The row position doubles as the item ID.
	        return position;
	    }

	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
	    	ViewHolder holder=null;
	    	
	        // Rows are inflated once and then recycled. Every view is set again below, because a
	        // recycled row still shows its previous channel.
	        if (convertView == null) {
	        	convertView = mInflater.inflate(R.layout.listview_item, null);
	        	
	        	holder=new ViewHolder(convertView);
	        	convertView.setTag(holder);
	        }
	        else{
	        	holder=(ViewHolder) convertView.getTag();
	        }
	      
	        try{
		        // The name is split on dashes: the title is the part before the first dash and the
		        // subtitle the part after it; anything after a second dash is not shown. Example:
		        // "Alpha-Beta FM" gives title "Alpha" and subtitle "Beta FM"; "Alpha" gives an
		        // empty subtitle.
		        String names[]=channels.get(position).getChannelName().split("-");
		        holder.title.setText(names[0]);
		             
		        if(names.length>=2) {
		        	holder.subtitle.setText(names[1]);
		        }
		        else {
		        	holder.subtitle.setText("");
		        }	
		       
		        holder.country.setText(
		        		lookupName(countryCodes,countryNames,channels.get(position).getCountryCode()));
		        holder.categoryname.setText(channels.get(position).getCategoryName());	
		              
		        String channelid = channels.get(position).getChannelID();
		        holder.favoriteIcon.setOnClickListener(this);
		        // The star starts as unselected on every draw, so a recycled row that was starred
		        // does not keep its star. The loop below switches it on only when the channel ID
		        // is found in the shared favourites list.
		        holder.favoriteIcon.setImageResource(R.drawable.starunselected);
		        holder.favoriteIcon.setTag(new ChannelTag(position,channelid,"unselected"));//tag中要記錄電台id和狀況action
			              
		        for(FavoriteChannel f:FavoriteListAdapter.favoriteChannels) {//收藏判斷
			       	    if(f.getChannelID().equals(channelid)){
			       	    	holder.favoriteIcon.setImageResource(R.drawable.starselected);
			       	    	holder.favoriteIcon.setTag(new ChannelTag(position,channelid,"selected")); 
			       	    	break;
			       	    }
			    }
	         
	        }
	        catch(Exception e) {
	        	e.printStackTrace();
	        }
	      
	        return convertView;
	    }
	    
	    @Override
	     public void onClick(View v) {
	        ImageView favoriteIcon=(ImageView) v;
	        ChannelTag tag=(ChannelTag) favoriteIcon.getTag();
	        String channelId;
	        int position;
	            
	        // Set before the work below, so onDestroy still notifies MainActivity even if the
	        // toggle throws.
	        changedFavorite = true;
	            
	        try{
	        	channelId=tag.channelID;
	        	position=tag.position;
	            	            	        	
	            // The action in the tag decides the direction. After either branch the icon and
	            // the tag are swapped, so the next click does the reverse without the row being
	            // redrawn.
	            if(tag.action.equals("selected")) {//從最愛移除
	            	FavoriteDao.removeChannel(channelId, context);	            		
	            	// Dropped from the shared list too, so rows drawn later show it unselected.
	            	FavoriteListAdapter.favoriteChannels.remove(FavoriteChannel.getChannelObj(channelId));
	                 
	            	favoriteIcon.setImageResource(R.drawable.starunselected);
	            	favoriteIcon.setTag(new ChannelTag(position,channelId,"unselected"));
	            }
	            else {//加到最愛
	            	// The channel is taken from the list by the position saved in the tag. It is
	            	// stored first and then read back from FavoriteDao, and the object read back
	            	// is what goes into the shared list.
	            	RadioChannel data = channels.get(position);
	            	if(data!=null) {
	            		FavoriteDao.addRadioChannel(context,data);
		            	FavoriteChannel channelObj=FavoriteDao.getChannel(context, data.getChannelID());	            		
	            		
	            		FavoriteListAdapter.favoriteChannels.add(channelObj);
	            	}
	            		
	            	favoriteIcon.setImageResource(R.drawable.starselected);
	            	favoriteIcon.setTag(new ChannelTag(position,channelId,"selected"));
	            }     	
	            
				try{			
					// MainActivity is sent message 8002 after every toggle; a failure there is
					// only logged.
					MainActivity.sendHandlerMessage(8002);
				}catch(Exception e){			
					e.printStackTrace();
				}
	                  	
	        }catch(Exception e){
	        	e.printStackTrace();
	        }
	     }
	}
   

    /**
     * A tapped row goes to selectChannel by its channel ID; that method schedules playback and
     * closes this screen.
     */
    @Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {//點選搜尋結果要直接play
    	try{ 
	 		String channelid=channels.get(position).getChannelID();	
	 		selectChannel(channelid);
	 	}catch(Exception e){
	 			e.printStackTrace();
	 	}
	}
    
    //=====================================================================
    public final void selectChannel(String channelID) {
    	System.out.println("findAndFinish: "+channelID);	    			
    	// The object from getChannelObj is what indexOf compares against both lists below.
    	RadioChannel data=RadioChannel.getChannelObj(channelID);
  
    	// The group and child are looked up only when the expandable adapter's static lists hold
    	// data. Otherwise the selection is left alone and only the playback part below runs.
    	if (ChannelExpandableAdapter.groupNames!=null && ChannelExpandableAdapter.groupNames.size()>0
			 && ChannelExpandableAdapter.childChannels!=null && ChannelExpandableAdapter.childChannels.size()>0) {
    	    	
		    	// groupIndex counts groups as they are visited. If no group holds the channel, it still
		    	// ends at the last index, so both indices must be checked.
		    	int groupIndex=-1;
	        	int childIndex=-1;
	        	for(List<RadioChannel> childList: ChannelExpandableAdapter.childChannels){
	        		groupIndex=groupIndex+1;  		        	        		
	        		 childIndex = childList.indexOf(data);
	        		
		        		if(childIndex!=-1){
		        			break;
		        		}
	     		}
	        	
	        	// When the channel is found, the play country, both indices and
	        	// MainActivity.restorePending are set. Example: a channel at index 5 of the third
	        	// child list gives selectedGroup 2 and selectedChild 5.
	        	if(groupIndex!=-1 && childIndex!=-1) {
	    			String countryCode = AppSettings.getCountryCode(getApplicationContext());
	    			AppPreferences editor = AppSettings.getPreferences(getApplicationContext());
	    		    
	    		     try{
	    		    	 editor.put("PlayCountry", countryCode);
	    		     }catch(Exception e){
	    		        	 e.printStackTrace();
	    		     }
	    		    
		        	ChannelExpandableAdapter.selectedGroup = groupIndex;//當成position    		        			        				
		        	ChannelExpandableAdapter.selectedChild=childIndex;
		        		
		        	System.out.println(groupIndex+","+childIndex);
		        	
		        	try {							
						MainActivity.restorePending=true;
					}catch(Exception e){			
						e.printStackTrace();
					}	
		        						        
	            }
    	}
		    	           	           
	            try {
	   			    // Playback starts only when the channel is among the current results. When
	   			    // channels is empty, as for a channel ID from a search intent in a new
	   			    // activity, only the selection above is stored and the activity stays open.
	   			    int index=channels.indexOf(data);	          
	   			    
	   			    if (index>=0) {
	   			    	RadioChannel radioChannel=channels.get(index); 
	   			    	
	                	AppSettings.saveCurrentChannel(getApplicationContext(),"R", radioChannel.getChannelMMS(), radioChannel.getChannelName(), radioChannel.getChannelType(), radioChannel.getChannelID());									 
			            AppSettings.setPlayUrl(getApplicationContext(), null); 	
						
	                	AppSettings.setPlayRequested(getApplicationContext(), true);
                		AppSettings.setStartSource(getApplicationContext(), 0);
                		AppSettings.setChannelKind(getApplicationContext(),1);//region:0   fav:1 jp:2
                		
                		// Playback is requested through the settings and started after a 300 ms
                		// delay; after that the list is cleared and the activity finishes.
                		NetworkChangeReceiver.startRadioPlayDelayed(getApplicationContext(),300);
                		
		                channels.clear();
		                finish();	   			    } 
	   			    
	   			} catch (Exception e) {					
					e.printStackTrace();
				}
	    	
	    	       
    }

   
    /**
     * QueryTextListener
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        // Typing alone starts no search; only a submit does.
        return true;
    }
    
    //按鍵盤搜尋會執行此function
    @Override
    public boolean onQueryTextSubmit(String query) {
    	System.out.println("onQueryTextChange: "+query);
    	
        // The submitted text becomes the hint, so it stays visible after the field is cleared.
        if(searchView!=null) searchView.setQueryHint(query);
        
        // An empty or null query hides the list instead of searching.
        if(query!=null && query.length()>=1) {
        	query = query.replace("'", "");
        	       	
            listView.setVisibility(View.VISIBLE);                
          	
            // Single and double quotes are removed before the keyword is stored and sent. Example:
            // it's becomes its.
            String keyword=query.replace("\"","").replace("'", "");
            
            // Storing the keyword lets onCreateOptionsMenu submit it again the next time the menu
            // is built.
            AppSettings.setGlobalSearchKeyword(getApplicationContext(), keyword);
        	try {            	 
        		 Cipher e = Cipher.getInstance("AES/CBC/PKCS5Padding");
        	     String toggleOpen_ = getString(R.string.navigation_drawer_open);
        		 String toggleClose_ = getString(R.string.navigation_drawer_close);
        		 
        		 String FreeTrialToken= EncryToken.token;
        		 String azureToken = ChannelSyncThread.getAzureToken(getApplicationContext());
                 	    
        		String queryCountry = AppSettings.getCountryCode(getApplicationContext());
        		// Only the first code of a comma-separated setting is searched: "TW,JP" gives
        		// "TW". A null setting makes split throw; the exception is caught and no search
        		// starts.
        		queryCountry= queryCountry.split(",")[0];//只查詢第一個國家
        		 
                // The parameters are in the order doInBackground reads them: country, keyword,
                // token. The task posts its result to handler.
                new SearchTask(handler,getString(R.string.radioserviceServer)).execute(queryCountry,keyword,azureToken); 
                
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else { 
        	listView.setVisibility(View.GONE);        	
        }
        
        return true;
    }
    
    public final void handleSearchIntent(Intent intent) {
	   // Intents other than ACTION_SEARCH are ignored.
	   if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
	     String query = intent.getStringExtra(SearchManager.QUERY);//SearchManager.QUERY的值等於"query"
	     
	     if(query!=null) {//如果是利用enter觸發
		     // Single quotes are stripped here, and onQueryTextSubmit removes them again along
		     // with double quotes.
		     onQueryTextSubmit(query.replace("'", ""));
	     }
	     else {//如果是利用searchable_configuration觸發
	    	 query = "";
	    	 
	    	 //先取得傳遞過來的資料, 作為電台代碼
		     Bundle appData = intent.getExtras();
	
		     if (appData != null) {
		    	 // The extra is used as a channel ID and passed straight to selectChannel; no
		    	 // search is run.
		    	 query = appData.getString("intent_extra_data_key");
		       
		    	 if(query!=null) {
		    		 selectChannel(query);		    		 
		    	 }
		     }
	     }	     
	   }
    }
   
    
    /**
     * Runs the SOAP search off the main thread and turns the JSON reply into RadioChannel objects
     * on the main thread. It is static and holds only the handler and the host, not the activity.
     */
    public static class SearchTask extends AsyncTask<String, Void, String>{
    	public Handler handler=null; 
    	public String serviceHost=null;
    	    	
    	public SearchTask(Handler h,String host) {
    		handler=h;    				
    		serviceHost=host;
    	}
    	
		@Override
        public String doInBackground(String... params) {
            String result = null;
            // The params are read by position: country code, keyword, token.
            String country=params[0];		          	 
            String query=params[1];
        	String azureToken=params[2];
        	            		  
         	//Define the name and address of the SOAP Action
            String soapAction = "http://service.example/SearchByAnyNameWithMMS";
            String serviceNameSpace = "http://service.example/";
            String serviceMethod = "SearchByAnyNameWithMMS";
            String serviceFileName="/MobileRadioService/RadioSearchService.asmx";
 
           try{
                //Create SoapObject
                SoapObject request = new SoapObject(serviceNameSpace, serviceMethod);

		         // Input parameters
		        request.addProperty("countryCode", country);
		        request.addProperty("anyChannelName", query);
		        request.addProperty("azureToken", azureToken);              

                //Create the SOAP envelope
                org.ksoap2.serialization.SoapSerializationEnvelope envelope = new 
                    	  org.ksoap2.serialization.SoapSerializationEnvelope(org.ksoap2.SoapEnvelope.VER12);
                // SOAP 1.2 envelope with dotNet set, matching the .asmx service path.
                envelope.dotNet = true;		
                envelope.setOutputSoapObject(request);
   		              		         
                SSLContext sslContext = SslContextFactory.getSslContext();
             	
                // Host and port of the server setting taken from resources, with a 15-second timeout.
                org.ksoap2.transport.HttpsTransportSE transport = new org.ksoap2.transport.HttpsTransportSE(android.net.Uri.parse(serviceHost).getHost(),android.net.Uri.parse(serviceHost).getPort(),serviceFileName,15*1000);
                
               	transport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"utf-8\"?>");            	
            	
            	org.ksoap2.transport.HttpsServiceConnectionSE serviceConnection = 
                     (org.ksoap2.transport.HttpsServiceConnectionSE) transport.getServiceConnection();			            	
            	// The call is made only when SslContextFactory returns a context. Otherwise
            	// doInBackground returns null, as it also does on any exception or timeout.
            	if(sslContext!=null) {
    			serviceConnection.setSSLSocketFactory(sslContext.getSocketFactory());	
            	
                transport.call(soapAction, envelope);
                // The reply is read as a single primitive whose text is the JSON array that
                // onPostExecute parses.
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                	            		     
                result=response.toString();   
            	}
    
            } catch(Exception e){
            	e.printStackTrace();
            }       	           
        	                
            return result;
        }

        @Override
        public void onPostExecute(String result) {        	
        	try{
        		// A new list is built for every reply and then replaces the activity's list, so
        		// results from earlier searches never accumulate.
        		ArrayList<RadioChannel> channels=new ArrayList<RadioChannel>();
        		        		
				// If parsing fails, or any object lacks one of the six keys, the exception is
				// caught and no message is sent, so the previous results stay on screen.
				JSONArray jsonArray = new JSONArray(result);
				
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject channelJson = jsonArray.getJSONObject(i);
					RadioChannel channel=new RadioChannel(); 						
					
		        	channel.setCountryCode(channelJson.getString("CountryCode"));
		        	channel.setCategoryName(channelJson.getString("CategoryName"));
		        	channel.setChannelID( channelJson.getString("ChannelID"));	        	            	
		        	channel.setChannelName(channelJson.getString("ChannelName"));
		        	channel.setChannelMMS(channelJson.getString("ChannelMMS"));
		        	// The channel type comes from the ChannelTypeV2 key.
		        	channel.setChannelType(channelJson.getString("ChannelTypeV2"));
		        			          
		        	channels.add(channel);
				}
				
				Message message = new Message();		               
		        // Code 200 is the only code ResultHandler acts on.
		        message.what=200;
		    	message.obj=channels;
				
				handler.sendMessage(message);
				
	        } catch(Exception ex){
	        	ex.printStackTrace();
			} 	
       }       
   }

    // static handler with a weak reference so the activity is not leaked
    public static class ResultHandler extends Handler {              	
		public WeakReference<GlobalSearchActivity> activityReference;

		/**
		 * Bound to the main looper, so handleMessage runs on the UI thread, where the adapter may
		 * be touched.
		 */
		public ResultHandler(GlobalSearchActivity activity) {
			super(Looper.getMainLooper());
			this.activityReference = new WeakReference<GlobalSearchActivity>(activity);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// If the activity has been collected, the result arrived after it was gone and the
			// message is dropped.
			GlobalSearchActivity activity = this.activityReference.get();            
            
		    if (activity==null)
		        return;
		    
			try {				
				switch (msg.what) { 
	        	   case 200://result
	        		   // The list object from SearchTask becomes the activity's channels, and then
	        		   // the adapter redraws from it.
	        		   activity.channels=(ArrayList<RadioChannel>) msg.obj;
	        		   activity.mAdapter.notifyDataSetChanged();
	        		   break;	        		   
	        	}      

			} catch (Exception e) {
				e.printStackTrace();			
			}
		}
	}  
}
