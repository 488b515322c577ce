/*
 * Splits one received HVAC status value into three derived objects: a mode code "1" to "4" from
 * its low four bits, and 0/1 flags from bits 0x20 and 0x80. Each derived value goes to the handler
 * as a Message whose arg1 is the remembered index, arg2 the object index and obj the value string.
 * id is read at send time, so the value last passed to set_ID decides which index the messages
 * carry.
 */
package com.sytavik.knxpressoutility.utilitys;

import android.os.Handler;
import android.os.Message;

import com.sytavik.knxpressoutility.MainApplication;
import com.sytavik.knxpressoutility.R;

public class Utility_HVAC_Status extends Utlitys4Utilty {
	
	   final private String TAG = "Utility_HVAC_Status : ";
	   final private Handler handler;

	   private int id;     //gemerkte Index

	   //Kommunikationsobjekte
	   private final static int HVAC_Status = 0;
	   private final static int DPT20_102 = 1;
	   
	   private final static int HEIZEN_KUEHLEN = 2;
	   private final static int FROSTALARM = 3;

	   /**
	    * The three arrays are parallel and indexed by the object constants above, so an added
	    * object needs an entry in each.
	    */
	   private final int[] m_Objekt_Namen = 	 {R.string.Objekt_HVAC_Status_HVAC_Status, R.string.Objekt_HVAC_Status_DPT20_102, R.string.Objekt_HEIZEN_KUEHLEN, R.string.Objekt_FROSTALARM};
	   private final int[] m_Objekt_Typen = 	 {5, 5, 1 /* DPT1 */, 1 /* DPT1 */};
	   private final int[] m_Objekt_Flags = 	 {29, 11,
			                                 11, 11};

	   public Utility_HVAC_Status(Handler handler)
	   {
		   this.handler = handler;
	   }

	   @Override
	   public int[] get_Objekt_Namen (){
	      return m_Objekt_Namen;
	   }
	   @Override
	   public int[] get_Objekt_Typen (){
		   return m_Objekt_Typen;
	   }
	   @Override
	   public int[] get_Objekt_Flags (){
		   return m_Objekt_Flags;
	   }

	   public int get_ID(){
		   return id;
	   }
	   public void set_ID(int value){
		   id = value;
	   }

	   @Override
	   public void kommunikationsobjekt_empfangen(String[] obj_wert , boolean[] obj_update_flag) {
		   // Only updates of the input object trigger work; updates to the other indices are
		   // ignored here.
		   if (obj_update_flag[HVAC_Status]){
			   String objektWertDPT20_102 = "";
			   try {
				   int objektWert = Integer.parseInt(obj_wert[HVAC_Status]);
				   // Only single-bit low nibbles map to a code, e.g. 0x24 (36) masks to 4 and
				   // gives "3", while 0x03 matches no case, logs an error and sends no mode, yet
				   // both flags below are still sent.
				   switch (objektWert & 0x0F){
				   case 1:
					   objektWertDPT20_102 = "1";
					   break;
				   case 2:
					   objektWertDPT20_102 = "2";
					   break;
				   case 4:
					   objektWertDPT20_102 = "3";
					   break;
				   case 8:
					   objektWertDPT20_102 = "4";
					   break;
				   default:
					   MainApplication.Logger.error("{}Falscher HVAC Stauts emofangen Objektwert: {}",TAG,obj_wert[HVAC_Status]);
				   }	
				   // DPT20_102 
				   if (!objektWertDPT20_102.isEmpty()){
					   handler.sendMessage(Message.obtain(null, 1200, id, DPT20_102, objektWertDPT20_102));
				   }
				   // HEIZEN_KUEHLEN 
				   if ((objektWert & 0x20) == 0){
					   handler.sendMessage(Message.obtain(null, 1200, id, HEIZEN_KUEHLEN, "0"));
				   } else{
					   handler.sendMessage(Message.obtain(null, 1200, id, HEIZEN_KUEHLEN, "1"));
				   }	
				   // FROSTALARM 
				   if ((objektWert & 0x80) == 0){
					   handler.sendMessage(Message.obtain(null, 1200, id, FROSTALARM, "0"));
				   } else{
					   handler.sendMessage(Message.obtain(null, 1200, id, FROSTALARM, "1"));
				   }	
			   } catch (Exception e) {
				   // A non-numeric value throws in parseInt before any message, so nothing at all
				   // is sent for it.
				   MainApplication.Logger.error("{}Objektwert: {}   NOK  e:{}",TAG,obj_wert[HVAC_Status],e.toString());
			   }
		   }
	   }
}
