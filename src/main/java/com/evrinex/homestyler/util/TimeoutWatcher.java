/*
 * Reports to a handler whether a flag was seen in time. A watcher thread starts a second thread
 * that sets doFinish, then polls every 100 ms until the flag is set or counter reaches millis. The
 * handler gets message 0 if the flag was never seen and 1 if it was. The call returns at once
 * without waiting.
 */
package com.evrinex.homestyler.util;

import android.os.Handler;

public class TimeoutWatcher {
	
	public static void runWithTimeout(final Handler handler, final int millis) 
	{
		new Thread() 
		{
		     private boolean doFinish = false;
		          
		     public void run() 
		     {
		          new Thread() 
		          {    
		               public void run() 
		               {
		                    doFinish = true;
		               }
		          }.start();
		          
		          int counter = 0;
		          
		          try 
		          {
		               // counter grows only for sleeps that ended with the flag unset: millis 350
		               // gives 100, 200, 300, 400, so about four sleeps before giving up.
		               while ( !doFinish && (counter < millis) ) 
		               {
		                    sleep(100);
		                    
		                    if (!doFinish)
		                    {	
		                        counter = counter + 100;
		                    }
		               }
		          }
		          catch (InterruptedException e) 
		          {
				    // the result is reported by the finally block
		          }
		          finally 
		          {
              	       // Runs after an interrupt too, so the handler still gets one message.
              	       if ( !doFinish ) 
		               {
		            	   handler.sendEmptyMessage(0);
		               }
		               else 
		               {
             			   handler.sendEmptyMessage(1);
		               }
		          }
		     }
		    }.start();     
		}
}
