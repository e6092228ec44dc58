/*
 * Sets up process-wide services when the app starts and holds static helpers for toasts and
 * background tasks. onCreate applies the theme, registers a network callback on API 24 and above,
 * asks Google Play services to update the security provider, and initialises EncryToken with the
 * application. The toast helpers share one static Toast, so each new toast cancels an earlier one
 * that is still showing. A shared ScheduledExecutorService, with one future and a map of futures
 * by tag, runs delayed tasks. shutdownExecutor stops the executor, and executeTask makes a new one
 * when needed.
 */
package tw.com.privaza.taiwanradio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.view.Gravity;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import util.ThemeHelper;
import com.google.android.gms.security.ProviderInstaller;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import app.db.NetworkChangeCallback;

import tw.com.privaza.taiwanradio.controller.EncryToken;

public class RadioApplication extends MultiDexApplication{
    /**
     * Set to this object in onCreate before EncryToken is initialised with it.
     */
    public static RadioApplication instance;
    
    /**
     * The last toast shown by the helpers below. Each helper cancels it while it is showing and
     * then replaces it.
     */
    public static Toast toast = null;
    /**
     * Replaced by executeTask when null or shut down, and cleared by shutdownExecutor.
     */
    public static ScheduledExecutorService executor =null;//note:不能為final
    /**
     * The single future that cancelFuture and shutdownExecutor cancel; it is kept apart from the
     * tagged map.
     */
    public static ScheduledFuture future =null;
    
	public NetworkChangeCallback connectivityMonitor = null;
    
    @Override
    public void attachBaseContext(Context context){
        super.attachBaseContext(context);        
        // MultiDex.install runs here, before onCreate, so classes in secondary dex files can load
        // from then on.
        MultiDex.install(this);
    }
 
    @Override
    public void onCreate() {
    	ThemeHelper.apply(this);
    	
    	super.onCreate();
        
        instance = this;
        //開始 listening for network connectivity changes
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && connectivityMonitor == null) {//監聽網路連線
        	connectivityMonitor = new NetworkChangeCallback(getApplicationContext());
                        
            ConnectivityManager connectivityManager = (ConnectivityManager) connectivityMonitor.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            
            connectivityManager.registerNetworkCallback(connectivityMonitor.request, connectivityMonitor);
        }
        
        try {	
			// Google Play will install latest OpenSSL 
			ProviderInstaller.installIfNeeded(this.getApplicationContext());
		    SSLContext sslContext;
			
			sslContext = SSLContext.getInstance("TLSv1.2");
			sslContext.init(null, null, null);
			sslContext.createSSLEngine();
		} catch (GooglePlayServicesRepairableException  | GooglePlayServicesNotAvailableException | NoSuchAlgorithmException | KeyManagementException  e) {
			e.printStackTrace();
		}
          
        
        // instance was already set above, so this branch is not taken after that assignment.
        if(instance == null) {
        	 instance = new RadioApplication();        	 
        } 
        
		EncryToken.isInitialized(instance);  
    }
  
    @Override
    public void onTerminate() {
        super.onTerminate();
    }
    
    /**
     * Looks up the string, cancels the previous toast if its view is showing, drops it, and shows
     * a long toast. Gravity is set only below API 30. When getView returns null, the old toast is
     * replaced without being cancelled.
     */
    public static void showCenteredLongToastRes(Context context,int resourceId) {
		try {
			 String message=context.getString(resourceId);
			 
			 if (toast!=null && toast.getView()!=null) {
    			if(toast.getView().isShown()){
    				toast.cancel(); 	
    			}
    			toast=null;
    		 }
		
	         toast = Toast.makeText(context,message ,Toast.LENGTH_LONG); 
	         
	         if(Build.VERSION.SDK_INT<Build.VERSION_CODES.R)
	        	 toast.setGravity(Gravity.CENTER, 0, 0);
	         
	         toast.show();
		} catch (Exception e) {				
			e.printStackTrace();
		}    
    }  
    
    /**
     * Same steps as showCenteredLongToastRes, without centring.
     */
    public static void showLongToastRes(Context context,int resourceId) {
		try {
			 String message=context.getString(resourceId);
			 
			 if (toast!=null && toast.getView()!=null) {
    			if(toast.getView().isShown()){
    				toast.cancel(); 	
    			}
    			toast=null;
    		 }
		
	         toast = Toast.makeText(context,message ,Toast.LENGTH_LONG); 
	         
	         toast.show();
		} catch (Exception e) {				
			e.printStackTrace();
		}    
    } 
    
    /**
     * Same steps as showLongToastRes, with a text message instead of a resource ID.
     */
    public static void showLongToast(Context context, String message) {
		try {
			 if (toast!=null && toast.getView()!=null) {
    			if(toast.getView().isShown()){
    				toast.cancel(); 	
    			}
    			toast=null;
    		 }
		
	         toast = Toast.makeText(context,message ,Toast.LENGTH_LONG); 
	         
	         toast.show();
		} catch (Exception e) {				
			e.printStackTrace();
		}    
    } 
    
	/**
	 * Short-duration variant of showLongToastRes.
	 */
	public static void showShortToastRes(Context context,int resourceId) {
		try {
			 String message=context.getString(resourceId);
			 
			 if (toast!=null && toast.getView()!=null) {
    			if(toast.getView().isShown()){
    				toast.cancel(); 	
    			}
    			toast=null;
    		 }
		
	         toast = Toast.makeText(context,message ,Toast.LENGTH_SHORT); 
	         
	         toast.show();
		} catch (Exception e) {				
			e.printStackTrace();
		}    
    } 
	
	/**
	 * Short-duration, text-message variant of showCenteredLongToastRes.
	 */
	public static void showCenteredShortToast(Context context, String message) {
		try {
			 if (toast!=null && toast.getView()!=null) {
    			if(toast.getView().isShown()){
    				toast.cancel(); 	
    			}
    			toast=null;
    		 }
		
	         toast = Toast.makeText(context,message ,Toast.LENGTH_SHORT); 
	         
	         if(Build.VERSION.SDK_INT<Build.VERSION_CODES.R)
	        	 toast.setGravity(Gravity.CENTER, 0, 0);
	         
	         toast.show();
		} catch (Exception e) {				
			e.printStackTrace();
		}    
    } 
	
	  
    public static void cancelFuture(String message) {
        try {		
			// Only a future that is set and not yet done is cancelled; true interrupts it if it is
			// running.
			if (future!= null && (!future.isDone())) {
				future.cancel(true);		
			    System.out.println("-------isCancelled ,"+message);
            }
		} catch (Exception e) {		
			e.printStackTrace();
		}
    
    }

    
    public static void shutdownExecutor() {
       try {
	      cancelFuture("Release Radio Service Action");		
	      
	      // The field is cleared before shutdown, so a later executeTask builds a fresh executor
	      // instead of reusing this one.
	      final ScheduledExecutorService threadPool = executor;
	      executor=null;
	      
          if (threadPool != null && !threadPool.isShutdown()) {	        
	          threadPool.shutdown();// Disable new tasks from being submitted
	          
	          try {
	             // Wait a while for existing tasks to terminate
	             if (!threadPool.awaitTermination(800, TimeUnit.MILLISECONDS))
	            	 threadPool.shutdownNow(); // Cancel currently executing tasks
	        
	          } catch (InterruptedException ie) {
	             // (Re-)Cancel if current thread also interrupted
	        	 threadPool.shutdownNow();
				} finally {
					System.out.println("-----------釋放ScheduledExecutorService");		
				}
          }		
       }catch(Exception e) {			
		 e.printStackTrace();
      }
   }   

    /**
     * Futures of the tasks queued by executeTask, by tag, so that cancelTask can stop one.
     */
    public static final java.util.HashMap<String, ScheduledFuture<?>> tasks = new java.util.HashMap<>();

    /**
     * Queues a task on the single-thread executor after the tasks already queued, so tasks queued
     * one after another run in that order. Unlike NetworkChangeReceiver.postExecuteSchedule it
     * cancels no earlier task.
     */
    public static synchronized void executeTask(Runnable runnable, long delay, String tag) {
        try {
            // A fresh single-thread executor is made when none exists or the last one was shut
            // down.
            if (executor == null || executor.isShutdown()) {
                executor = java.util.concurrent.Executors.newSingleThreadScheduledExecutor();
            }
            // A second call with the same tag replaces the map entry, but the earlier task still
            // runs.
            tasks.put(tag, executor.schedule(runnable, delay, TimeUnit.MILLISECONDS));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels the last task queued by executeTask under the tag, interrupting it if it is running.
     */
    public static synchronized void cancelTask(String tag) {
        // The entry is removed first, so a second cancel with the same tag does nothing.
        ScheduledFuture<?> task = tasks.remove(tag);
        if (task != null) {
            task.cancel(true);
        }
    }
   
 
}
