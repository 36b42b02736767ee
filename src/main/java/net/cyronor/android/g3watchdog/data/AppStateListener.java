package net.cyronor.android.g3watchdog.data;

public interface AppStateListener
{
   enum SessionState
   {
      NONE, START_SESSION, IN_SESSION, END_SESSION;
   }

   /**
    * The watcher passes elapsedTime in milliseconds, and lastProcessedEventMs as 0.
    */
   void onAppStateChanged(int uid, long elapsedTime, SessionState state, 
         long lastProcessedEventMs);
   
}
