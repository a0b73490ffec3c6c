/*
 * Gathers device, OS, network, display and settings data into one flat JSONObject. getMetadata
 * calls the private helpers in turn: the connection type from ConnectivityManager, and a root
 * check that short-circuits through build tags, a file probe and a shell command. It then reads
 * the Wi-Fi IPv4 address. Settings come from Settings.Global on API 17 and later, and from Secure
 * or System below that, under the same key names. Some helper failures map to fixed strings such
 * as unauthorized, or to false, while other exceptions in getMetadata end the filling early.
 */
package com.evsatix.mementoclient;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.ArrayList;

import org.json.JSONObject;

public class DeviceInfoHelper {

	/**
	 * Keys are added one by one inside a single try, so an exception part way ends the filling and
	 * the caller gets only the keys put before it. In org.json, putting a null value removes the
	 * key, so settings that read as null are simply absent.
	 */
	public static JSONObject getMetadata(Context ctx){

		JSONObject header = new JSONObject();

		TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);		

		try {				    

			header.put("device_id", Settings.Secure.getString(
					ctx.getContentResolver(),
					Settings.Secure.ANDROID_ID));

			header.put("os","Android");

			// A failed package lookup only drops app_version; the outer try carries on with the
			// remaining keys.
			try{
				header.put("app_version", ctx.getPackageManager()
						.getPackageInfo(ctx.getPackageName(),0).versionName);
			}catch(Exception e){
				e.printStackTrace();
			}

			header.put("os_version", System.getProperty("os.version"));      
			header.put("version_release", android.os.Build.VERSION.RELEASE);  
			header.put("device", android.os.Build.DEVICE);     
			header.put("model", android.os.Build.MODEL);         
			header.put("product", android.os.Build.PRODUCT);     
			header.put("brand", android.os.Build.BRAND);
			header.put("connection_type", getConnectionType(ctx));  
			header.put("carrier", telephonyManager.getSimOperatorName());

			String networkType = "unknown";

			// Any code not listed, including newer types, maps to "unknown".
			switch(telephonyManager.getNetworkType()){
			case TelephonyManager.NETWORK_TYPE_GPRS: networkType = "gprs"; break;
			case TelephonyManager.NETWORK_TYPE_EDGE: networkType = "edge"; break;
			case TelephonyManager.NETWORK_TYPE_UMTS: networkType = "umts"; break;
			case TelephonyManager.NETWORK_TYPE_CDMA: networkType = "cdma"; break;
			case TelephonyManager.NETWORK_TYPE_EVDO_0: networkType = "evdo_0"; break;
			case TelephonyManager.NETWORK_TYPE_EVDO_A: networkType = "evdo_a"; break;
			case TelephonyManager.NETWORK_TYPE_1xRTT: networkType = "1xrtt"; break;
			case TelephonyManager.NETWORK_TYPE_HSDPA: networkType = "hsdpa"; break;
			case TelephonyManager.NETWORK_TYPE_HSUPA: networkType = "hsupa"; break;
			case TelephonyManager.NETWORK_TYPE_HSPA: networkType = "hspa"; break;
			case TelephonyManager.NETWORK_TYPE_IDEN: networkType = "iden"; break;
			case TelephonyManager.NETWORK_TYPE_EVDO_B: networkType = "evdo_b"; break;
			case TelephonyManager.NETWORK_TYPE_LTE: networkType = "lte"; break;
			case TelephonyManager.NETWORK_TYPE_EHRPD: networkType = "ehrpd"; break;
			case TelephonyManager.NETWORK_TYPE_HSPAP: networkType = "hspap"; break;
			default: networkType = "unknown";

			}
			header.put("network_type",networkType ); 
			// Both country and sim_country_iso come from getSimCountryIso, so they hold the same
			// value.
			header.put("country", telephonyManager.getSimCountryIso());
			header.put("sim_country_iso", telephonyManager.getSimCountryIso());
			header.put("mcc_mnc", telephonyManager.getSimOperator());



			header.put("display",android.os.Build.DISPLAY);   
			header.put("hardware", android.os.Build.HARDWARE);    
			header.put("id", android.os.Build.ID);           
			header.put("manufacturer", android.os.Build.MANUFACTURER);
			header.put("locale", java.util.Locale.getDefault().toString());

			header.put("screen_width", ctx.getResources().getDisplayMetrics().widthPixels);
			header.put("screen_height", ctx.getResources().getDisplayMetrics().heightPixels);
			header.put("screen_dpi_density", ctx.getResources().getDisplayMetrics().densityDpi);


			header.put("rooted",isDeviceRooted());
			
			header.put("accessibility_enabled", Settings.Secure.getString(
					ctx.getContentResolver(),
					Settings.Secure.ACCESSIBILITY_ENABLED));


			
			header.put("allow_mock_location",Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION));

			header.put("ip",wifiIpAddress(ctx));  

			// From API 17 these settings are read from Settings.Global. Below it they are read
			// from Secure, or from System for airplane_mode and auto_time, under the same JSON
			// keys.
			int currentApi = android.os.Build.VERSION.SDK_INT;
			
			if( currentApi >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1){
				
				header.put("adb_enabled", Settings.Global.getString(ctx.getContentResolver(), Settings.Global.ADB_ENABLED));
				header.put("airplane_mode",Settings.Global.getString(ctx.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON));
				header.put("auto_time",Settings.Global.getString(ctx.getContentResolver(), Settings.Global.AUTO_TIME));
				header.put("bluetooth_on",Settings.Global.getString(ctx.getContentResolver(), Settings.Global.BLUETOOTH_ON));
				header.put("data_roaming", Settings.Global.getString(ctx.getContentResolver(), Settings.Global.DATA_ROAMING));
				header.put("development_settings_enabled",Settings.Global.getString(ctx.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED));
				header.put("http_proxy", Settings.Global.getString(ctx.getContentResolver(), Settings.Global.HTTP_PROXY));
				header.put("non_market_apps", Settings.Global.getString(ctx.getContentResolver(), Settings.Global.INSTALL_NON_MARKET_APPS));
				header.put("usb_mass_storage_enabled", Settings.Global.getString(ctx.getContentResolver(), Settings.Global.USB_MASS_STORAGE_ENABLED));
				header.put("wifi_on", Settings.Global.getString(ctx.getContentResolver(), Settings.Global.WIFI_ON));
				
			}else{
				header.put("adb_enabled", Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ADB_ENABLED));
				header.put("airplane_mode",Settings.System.getString(ctx.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON));
				header.put("auto_time",Settings.System.getString(ctx.getContentResolver(), Settings.Global.AUTO_TIME));
				header.put("bluetooth_on",Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.BLUETOOTH_ON));
				header.put("data_roaming", Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.DATA_ROAMING));
				header.put("development_settings_enabled",Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED));
				header.put("http_proxy", Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.HTTP_PROXY));
				header.put("non_market_apps", Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS));
				header.put("usb_mass_storage_enabled", Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.USB_MASS_STORAGE_ENABLED));
				header.put("wifi_on", Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.WIFI_ON));
			}



		}catch(Exception e) {
			e.printStackTrace();
		}

		return(header);     

	}
	
	/**
	 * Maps the active network type to a short name. A SecurityException yields "unauthorized", and
	 * types not listed, or no active network, yield "other".
	 */
	private static String getConnectionType(Context ctx){
		
		String connection;
		
		try{
			ConnectivityManager  connectivityManager = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			// -1 stands for no active network; it matches none of the case labels.
			int connectionType = networkInfo != null ? networkInfo.getType() : -1;
			
			switch(connectionType){
			case ConnectivityManager.TYPE_BLUETOOTH: connection = "bluetooth";break;
			case ConnectivityManager.TYPE_ETHERNET: connection = "ethernet";break;
			case ConnectivityManager.TYPE_MOBILE: connection = "mobile";break;
			case ConnectivityManager.TYPE_WIFI: connection = "wifi";break;
			case ConnectivityManager.TYPE_WIMAX: connection = "wimax";break;
			default: connection = "other";
			}
			
		}catch(SecurityException e){
			e.printStackTrace();
			connection = "unauthorized";
		}
		
		return(connection);
	}
	
	private static boolean isDeviceRooted() {

		// The || order runs the cheap build-tag test first and spawns a process in
		// checkRootMethod3 only when the tag and file checks are both false.
		if(checkRootMethod1() || checkRootMethod2() || checkRootMethod3()){
			return(true);
		}else{
			return(false);
		}

	}
	private static boolean checkRootMethod1() {
		String buildTags = android.os.Build.TAGS;
		// Test-keys in the build tags means the system image was signed with test keys rather than
		// release keys.
		if (buildTags != null && buildTags.contains("test-keys")) {
	    	return(true);
	    } else {
	    	return(false);
	    }
	}
	
	private static boolean checkRootMethod2() {
		// An exception while checking the file counts as not rooted, the same as a missing file.
		try {
	        File file = new File("/system/app/Superuser.apk");
	        if (file.exists()) {
	            return(true);
	        }
	    } catch (Exception ex) {
	    	return false;
	    }
		return(false);
	}
	private static boolean checkRootMethod3(){
		// "which su" prints nothing when no su binary is present
		ArrayList<String> response = new ExecShell().executeCommand(ExecShell.SHELL_CMD.check_su_binary);
		if(response!=null && !response.isEmpty()){
	        	return(true);
	        }else{
	        	return(false);
	        }
	}
	
	private static class ExecShell {
	    public enum SHELL_CMD{
	        /**
	         * The enum holds the argv array passed straight to Runtime.exec, so no shell parses
	         * it.
	         */
	        check_su_binary(new String[] { "/system/xbin/which", "su" });

	        String[] command;
	        SHELL_CMD(String[] command){
	            this.command=command;
	        }
	    }

	    /**
	     * Returns null when the command cannot be started. Otherwise it returns every stdout line
	     * read before end of stream or a read error. The read blocks until the command closes its
	     * output, and only then is the process destroyed.
	     */
	    public ArrayList<String> executeCommand(SHELL_CMD shellCmd){
	        String line = null;
	        ArrayList<String> fullResponse = new ArrayList<String>();
	        Process process = null;
	        try {
	            process = Runtime.getRuntime().exec(shellCmd.command);
	        } catch (Exception e) {  return null;  }
	        BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
	        try {
	            while ((line = in.readLine()) != null) {fullResponse.add(line);}
	        } catch (Exception ex) {ex.printStackTrace();}
	        process.destroy();
	        return fullResponse;
	    }
	}
	
	/**
	 * Returns the dotted address, or unauthorized on UnknownHostException. Other exceptions
	 * propagate to getMetadata.
	 */
	private static String wifiIpAddress(Context context) {
		
		String ipString="";
		
		try{
			WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		    int ip = wifiManager.getConnectionInfo().getIpAddress();
	
		    // Convert little-endian to big-endian if needed
		    if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
		        ip = Integer.reverseBytes(ip);
		    }
	
		    // toByteArray gives a minimal two's-complement form: four bytes whenever the top byte
		    // is non-zero, but fewer for small values such as 0. For those, getByAddress throws
		    // UnknownHostException and the result becomes unauthorized.
		    byte[] ipByteArray = BigInteger.valueOf(ip).toByteArray();
	
		    ipString = InetAddress.getByAddress(ipByteArray).getHostAddress(); 
		} catch (UnknownHostException ex) {
		    Log.e("WIFIIP", "Unable to get host address.");
		    ipString = "unauthorized";
		}

	    return ipString;

	}

}
