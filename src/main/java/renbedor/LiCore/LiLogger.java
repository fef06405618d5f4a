package renbedor.LiCore;

import android.util.Log;

import com.renbedor.RenbedorManager.LiConfig;

/**
 * Logger for Renbedor
 *
 */
public final class LiLogger {
		
	// Enables warning logs
	private static Boolean Debug_alert_ON = true;
    
	// set a Tag for Renbedor
	private static final String RenbedorTag = "Renbedor_LOG ";
	
	/**
	 * Info log for Renbedor
	 * @param Tag - calling  Class 
	 * @param Info - to be stored by the system
	 */
		public static void LogInfo (String Tag, String Info){
			// Info is always logged, regardless of the debug setting.
			Log.i(RenbedorTag+Tag, Info);
		}
		/**
		 * Error Log for Renbedor, only when Renbedor debug is enabled
		 * @param Tag  - calling  Class 
		 * @param Info - to be stored by the system
		 */
		public static void LogError (String Tag,String Info){
			// Error and debug output depend on LiConfig. Warnings depend only on Debug_alert_ON,
			// which this class never changes from true.
			if (LiConfig.isEnableRenbedorDebug()){
					Log.e(RenbedorTag+Tag, Info);
			}
		}
		/**
		 *  Debug Log for Renbedor, only when Renbedor debug is enabled
		 * @param Tag  - calling  Class 
		 * @param Info - to be stored by the system
		 */
		public static void LogDebug(String Tag,String Info ){
			if (LiConfig.isEnableRenbedorDebug())	Log.d(RenbedorTag+Tag, Info);
		}
		/**
		 * warning Log for Renbedor, only when warning logs are enabled
		 * @param Tag - calling  Class 
		 * @param Info - to be stored by the system
		 */
		public static void LogWarning(String Tag,String Info ){
			if (Debug_alert_ON) Log.w(RenbedorTag+Tag, Info);
		}
		/**
		 * Info Log for Renbedor
		 * @param Tag  - calling  Class 
		 * @param Info - to be stored by the system
		 */
		public static void Log (String Tag, String Info){
			// Same output as LogInfo.
			Log.i(RenbedorTag+Tag, Info);
		}

}
