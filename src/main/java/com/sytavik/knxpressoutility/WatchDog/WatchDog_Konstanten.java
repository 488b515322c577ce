/*
 * Message codes and Bundle or extra keys for the Messenger exchange with the watchdog app. The int
 * values identify message types in WatchDog's send and receive paths, and the strings name Bundle
 * entries and launch-Intent extras, so both sides must agree on every value.
 */
package com.sytavik.knxpressoutility.WatchDog;

public class WatchDog_Konstanten
{
         
	final static int WatchDog___To_____WatchDog_Timer_Start       =100;
	final static int WatchDog___To_____WatchDog_Timer_Start_Teil_2=101;
	
	final static int WatchDog___From___Clint_Anmeldung            =1000;
	final static int WatchDog___From___Clint_Abmeldung            =1001; 
	
	final static int WatchDog___To_____Clint_Request              =1004;

	final static int WatchDog___From___Clint_Acknowledge          =1003;

	
// extra keys
   	
	public static final String BundleAppName="BundleAppName";
   	public static final String BundleAppVersion="BundleAppVersion";
   	public static final String BundleStart="Start";
   	public static final String BundleFinish="Finish";
   	public static final String Start_durch_von_WatchDog="WatchDog";
   	public static final String Start_durch_anderes_APP="APP";
  	public static final String BundleNameValue="Value";  
}
