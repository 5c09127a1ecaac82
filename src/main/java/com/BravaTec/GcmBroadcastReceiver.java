/*
 * Receives push notifications, either from the Google messaging intent with message type "gcm" or
 * from the app's own RECEIVE_NOTIFICATION action. It reads guid, title, text, payload, image,
 * sound and badge from the extras. When the app activity is in the foreground, the data goes to
 * its handleNotification on the UI thread; otherwise showNotification builds a system notification
 * on a new thread. A partial wake lock is held through onReceive and, on the background path,
 * until that thread finishes. Image and sound files given by path are looked up under the
 * service's folders through serviceFile.
 */
package com.BravaTec;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class GcmBroadcastReceiver extends BroadcastReceiver 
{
  //
  // Intent action and extra keys for push notifications
  public static final String RECEIVE_NOTIFICATION="com.progamma.notification.RECEIVE";
  public static final String EXTRA_GUID="guid";
  public static final String EXTRA_TITLE="title";
  public static final String EXTRA_TEXT="message";
  public static final String EXTRA_PAYLOAD="payload";
  public static final String EXTRA_IMAGE="image";
  public static final String EXTRA_SOUND="sound";
  public static final String EXTRA_BADGE="badge";

  @Override
  public void onReceive(final Context context, Intent intent) 
  {
    // Keep the device awake while processing
    PowerManager pm=(PowerManager) context.getSystemService(Context.POWER_SERVICE);
    // The lock is reference-counted by default. On the background path a second acquire keeps it
    // held after the release at the end of onReceive, until the worker thread releases it.
    final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
    wl.acquire();
    
    //
    // Does intent action indicate that a notification was received?
    boolean haveNotificationToProcess=false;
    if(intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) 
    {
      String messageType=GoogleCloudMessaging.getInstance(context).getMessageType(intent);
      // Any other message type leaves the flag false, so nothing is handled or shown.
      haveNotificationToProcess="gcm".equals(messageType);
    } 
    else 
      if(intent.getAction().equals(RECEIVE_NOTIFICATION)) 
        haveNotificationToProcess=true;

    //
    // Push Notification
    if(haveNotificationToProcess) 
    {
      // Get notification data
      Bundle b=intent.getExtras();
      final String svcGUID=b.getString(EXTRA_GUID);
      final String title=b.getString(EXTRA_TITLE); 
      final String text=b.getString(EXTRA_TEXT);
      final String payload=b.getString(EXTRA_PAYLOAD);
      String image=b.getString(EXTRA_IMAGE);
      String sound=b.getString(EXTRA_SOUND);
      String strBadge=b.getString(EXTRA_BADGE);
      // The badge stays 0 when absent, and a value of 0 or less later puts no number on the
      // notification.
      int badge=0; if(strBadge!=null) badge=Integer.valueOf(strBadge);

      // Application in foreground -> let it handle the notification directly
      if(Glb.theApp instanceof AppActivity&&!((AppActivity)Glb.theApp).isInBackground) 
        ((AppActivity)Glb.theApp).runOnUiThread(new Runnable()
        {
          @Override
          public void run ()
          {
            ((AppActivity)Glb.theApp).handleNotification(svcGUID,title,text,payload);
          }
        });
      else// Otherwise -> show a system notification, in a thread as its image or sound may come from the network
      {
        final String img=image,snd=sound;
        final int bdg=badge;
        wl.acquire();// held until the notification is shown
        new Thread(new Runnable()
        {
          @Override
          public void run ()
          {
            showNotification(context,svcGUID,title,text,payload,img,snd,bdg);
            wl.release();
          }
        }).start();
      }

    }
    
    //
    // Release the lock
    wl.release();
    
    setResultCode(Activity.RESULT_OK);
  }

  private static void showNotification(final Context context,final String svcGUID,final String title,final String text,final String payload,final String image,final String sound,final int badge)
  {
    // Setup Notification Manager
    NotificationManager mNotificationManager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    
    // Start properly application
    Intent intent=new Intent(context,AppActivity.class);
    // SINGLE_TOP lets an AppActivity already at the top of the stack receive this intent instead
    // of a new instance being created.
    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.setAction(GcmBroadcastReceiver.RECEIVE_NOTIFICATION);
    intent.putExtra(GcmBroadcastReceiver.EXTRA_GUID,svcGUID);
    intent.putExtra(GcmBroadcastReceiver.EXTRA_TITLE,title); 
    intent.putExtra(GcmBroadcastReceiver.EXTRA_TEXT,text);
    intent.putExtra(GcmBroadcastReceiver.EXTRA_PAYLOAD,payload);
    // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with request code 0,
    // so a tap carries the latest notification's data.
    PendingIntent contentIntent=PendingIntent.getActivity(context,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);

    // Setup notification
    NotificationCompat.Builder notification=new NotificationCompat.Builder(context);
    notification.setAutoCancel(true);
    notification.setWhen(new Date().getTime());
    
    // Set small icon
    notification.setSmallIcon(R.drawable.notification_icon);

    // Set notification text
    if(title!=null&&title.length()>0) 
      notification.setContentTitle(title);
    notification.setContentText(text);

    // Set badge number
    if(badge>0)
      notification.setNumber(badge);

    // Add image to notification ?
    if(image!=null&&image.length()>0) 
    {
      byte[] imageData=null;
      try
      {
        // The image source is chosen by prefix, ignoring case: an http or https URL is downloaded,
        // a data URI is base64-decoded, and anything else is a file path inside the service
        // folders.
        if(image.toLowerCase().startsWith("http://")||image.toLowerCase().startsWith("https://"))
        {
          imageData=Glb.readBytesFromUrl(image);
        }
        else
        {
          if(image.toLowerCase().startsWith("data:"))
          {
            // This skips ";base64," (1+7 characters). For "data:image/png;base64,AAAA" the
            // semicolon is at 14, so decoding starts at 22, the first "A".
            int posData=image.indexOf(";")+"base64,".length()+1;
            imageData=Base64.decode(image.substring(posData).getBytes());
          }
          else
          {
            // Backslashes become slashes and the "$SHELL/" marker is dropped; the CACHE folder is
            // tried before Data.
            String file=image.replaceAll("\\\\","/").replace("$SHELL/","");
            File fp=serviceFile(svcGUID,"CACHE",file);
            if(fp==null||!fp.exists()) fp=serviceFile(svcGUID,"Data",file);
            if(fp!=null&&fp.exists())
            {
              imageData=new byte[(int)fp.length()];
              BufferedInputStream buf=new BufferedInputStream(new FileInputStream(fp));
              buf.read(imageData,0,imageData.length);
              buf.close();
            }
          }
        }
      }
      catch(Exception e)
      {
      }
      
      // Set large icon
      if(imageData!=null)
      {
        // This runs only when a source produced bytes; a failed download, decode or read above
        // leaves imageData null and the icon is skipped.
        Bitmap largeIcon=BitmapFactory.decodeByteArray(imageData,0,imageData.length);
        notification.setLargeIcon(largeIcon);
      }
    }
    
    // Should we bring up the sound notification ?
    Uri soundUri=null;
    if(sound!=null&&sound.length()>0)
    {
      byte[] soundData=null;
      try
      {
        // The sound uses the same three sources and the same folder order as the image.
        if(sound.toLowerCase().startsWith("http://")||sound.toLowerCase().startsWith("https://"))
        {
          soundData=Glb.readBytesFromUrl(sound);
        }
        else
        {
          if(sound.toLowerCase().startsWith("data:"))
          {
            int posData=sound.indexOf(";")+"base64,".length()+1;
            soundData=Base64.decode(sound.substring(posData).getBytes());
          }
          else
          {
            String file=sound.replaceAll("\\\\","/").replace("$SHELL/","");
            File fp=serviceFile(svcGUID,"CACHE",file);
            if(fp==null||!fp.exists()) 
              fp=serviceFile(svcGUID,"Data",file);
            if(fp!=null&&fp.exists())
            {
              soundData=new byte[(int)fp.length()];
              BufferedInputStream buf=new BufferedInputStream(new FileInputStream(fp));
              buf.read(soundData,0,soundData.length);
              buf.close();
            }
          }
        }
      }
      catch(Exception e)
      {
      }
      
      // Set sound
      if(soundData!=null)
        try
        {
          // The sound bytes are always written to the same cache file name, so each new sound
          // overwrites the last one; the content URI embeds that file's path.
          String filepath=Glb.theApp.getCacheDir()+"/notificationSound.mp3";
          FileOutputStream fs=new FileOutputStream(filepath);
          fs.write(soundData);
          fs.close();
          soundUri=Uri.parse("content://com.BravaTec.provider/"+filepath);
          notification.setSound(soundUri);
        }
        catch(Exception e)
        {
        }
    }
          
    // The system default sound is requested only when no custom sound URI was set; the default
    // lights and vibration always apply.
    notification.setDefaults(((soundUri==null)?NotificationCompat.DEFAULT_SOUND:0) | NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_VIBRATE);

    notification.setContentIntent(contentIntent);
    // The fixed id of 0 means each new notification replaces the previous one from this app.
    mNotificationManager.notify(0,notification.build());
  }

  private static File serviceFile(String svcGUID,String folder,String name) throws IOException
  {
    // All three paths are made canonical, so ".." parts and links are resolved before the prefix
    // checks. A guid or name that resolves outside Services/<guid>/<folder> yields null.
    File services=new File(Glb.theApp.getFilesDir(),"Services").getCanonicalFile();
    File dir=new File(services,svcGUID+"/"+folder).getCanonicalFile();
    File fp=new File(dir,name).getCanonicalFile();
    // Appending the separator makes the check require a real subpath, so a sibling such as
    // "Services2" does not match "Services".
    if(!dir.getPath().startsWith(services.getPath()+File.separator)||!fp.getPath().startsWith(dir.getPath()+File.separator))
      return null;
    return fp;
  }
}
